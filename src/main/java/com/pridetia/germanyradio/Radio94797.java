/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while AudioCacheService keeps per-track download and cache records. The playlist
 * is built directly from resource arrays. If it is expandable, the playlist manager service loads
 * or expands it instead and reports back by local broadcasts, which PlaylistManagerReceiver turns
 * into a new playlist handed to both the list adapter and the service. AudioServiceReceiver and
 * refreshPlayerUi copy the service's playback state into the play/pause buttons, title, seek bar
 * and blinking timer. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters them, so broadcasts are handled only while the activity is
 * started. The track context menu leads to track-info lookups, sharing, downloads and ringtone
 * setting, which first passes through the write-settings and storage permission steps.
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

public class Radio94797
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackMenuListener {

  //--------------------------------------------------------------------------------------------------------------------
  //  Protected fields
  //--------------------------------------------------------------------------------------------------------------------

  protected RecyclerView recyclerView;
  /**
   * Used by refreshList to scroll back to the saved "listIndex" row, and by savePlaybackState to
   * read the first fully visible row.
   */
  protected LinearLayoutManager layoutManager;

  //--------------------------------------------------------------------------------------------------------------------
  //  Package-local fields
  //--------------------------------------------------------------------------------------------------------------------

  int defaultTitleId = -1;

  /**
   * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
   */
  private boolean shareMenuVisible = true;
  /**
   * Set only when onCreateOptionsMenu keeps the refresh item; stays null otherwise, and then
   * updateRefreshMenu records the request in progressStarted instead of expanding the item.
   */
  private MenuItem refreshMenuItem;

  /**
   * True while the track info dialog (id 2) should be on screen. Its OK button and cancel clear
   * it, it is kept in the saved state, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Item whose info is being looked up while the progress dialog (id 3) is up. It is saved as a
   * parcelable, so a recreated activity knows a lookup was running and does not force a stale
   * reload.
   */
  AudioItem pendingTrackItem;
  /**
   * Uri for which hasNewHtml returns false, so a live-stream lookup for it skips the network task
   * and shows empty info at once. Volatile makes a write from another thread visible here; the
   * value survives recreation through the saved state.
   */
  volatile String lastBadHtml;
  /**
   * Running lookup task. The progress dialog's cancel and onDestroy cancel it; showTrackInfo
   * clears it once a result arrives.
   */
  TrackInfoTask currentTrackTask;
  /**
   * These track info strings are what onPrepareDialog shows in dialog 2. showTrackInfo writes
   * them, and they are saved and restored so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the description ScrollView. onSaveInstanceState reads it from the view, and
   * onPrepareDialog reapplies it through a post.
   */
  int trackInfoScrollY;

  //--------------------------------------------------------------------------------------------------------------------
  //  Private static fields
  //--------------------------------------------------------------------------------------------------------------------

  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private static boolean enabled = true;

  //--------------------------------------------------------------------------------------------------------------------
  //  Private fields
  //--------------------------------------------------------------------------------------------------------------------

  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * True when the refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
   * then calls updateRefreshMenu to start it, and hideRefreshProgress clears it.
   */
  private boolean progressStarted;
  /**
   * Decides whether the refresh item stays in the options menu. It is set for expandable playlists
   * and kept in the saved state.
   */
  private boolean needRefreshAction;
  /**
   * True when the playlist is built by the playlist manager rather than straight from resources.
   * Only then do onStop save the playlist and onRestart check for a newer one.
   */
  private boolean playlistExpandable;
  private Playlist playlist;
  /**
   * Request to start track 0 once both the playlist and the service are present. refreshList or
   * onServiceConnected, whichever sees both first, consumes it so it fires at most once.
   */
  private boolean autoPlayPending;
  private boolean retainedForConfigChange;
  private LocalBroadcastManager localBroadcastManager;
  private PlayerType playerMode = PlayerType.STREAM;
  private CacheLoadTask cacheLoader;
  /**
   * Cancelled and dropped in onStop, so a running sync stops when the activity leaves the screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * One Toast is reused by showToast, which replaces its text on each call.
   */
  private Toast toast = null;
  /**
   * Android ARGB color ints, mostly opaque white by default; applyToolbarColor overwrites them
   * from the toolbar theme or the swatch color.
   */
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;
  /**
   * serviceBinding means bindService was called and the connection is still pending; serviceBound
   * means onServiceConnected has run. onStart binds only when both are false, and onStop unbinds
   * when either is true.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * These flags gate both the context menu entries added in onCreateTrackContextMenu and their
   * handlers. With ringtone, notification and alarm false, only track info and share appear.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Current phase of the blinking timer: each blinker tick shows or hides the time view and then
   * flips this.
   */
  private boolean progressToggle = false;
  /**
   * Created on the main thread with the activity. Work posted to it runs later on that thread,
   * after the current dialog callback returns.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Row index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It takes precedence
   * over autoPlayPending and is cleared once consumed.
   */
  private int autoPlayTrack = -1;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * View references are looked up lazily. onStop nulls trackTitleView and seekBar so they are
   * found again, and playTrack nulls trackTitleView to make refreshPlayerUi reload the title.
   */
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * Last text passed to setTrackTitle, stored even when the view is missing. It is saved so the
   * title returns after recreation, and compared with the no_track string to decide when a stopped
   * player blanks the title.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Background color last applied to the music controls by onToolbarSwatchReady.
   */
  private int toolbarColor;

  //====================================================================================================================
  //  Inner and anonymous classes
  //====================================================================================================================

  final class CacheSyncTask extends AsyncTask {

    Radio94797 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if ((activity.playlist != null) &&
          (activity.audioCacheService != null)) {
        // With caching turned off, keepCached is false and no file is ever checked, so every
        // pinned record is unpinned and every downloaded one is reset to NONE.
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // A bound playback service also lets rows take their status from live playback. The else
        // branch further down runs only the file checks.
        if (activity.audioService != null) {

          // If the service holds another playlist, currentItem is AudioItem.empty(), so no row
          // counts as the current one.
          boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int n = activity.playlist.size();
          // The loop also stops when the task is cancelled, which onStop does.
          for (int i = 0; ((i < n) && (!isCancelled())); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              // Untracked uris have no cache record, so the reconciliation steps are skipped for
              // them.
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  // A pinned item whose cached file is gone is no longer cached.
                  boolean exists = false;
                  // The file is checked only when caching is on and the record names a non-empty
                  // file. In any other case exists stays false and the pin is dropped.
                  if (keepCached &&
                      (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0)) {
                    File cachedFile =
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    exists = cachedFile.exists();
                  }
                  if (!exists) {
                    activity.audioCacheService.setInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The file is downloaded but was not marked pinned.  Either
                  // mark it pinned, or reset its state.
                  boolean exists = false;
                  if (keepCached &&
                      (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0)) {
                    File cachedFile =
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    exists = cachedFile.exists();
                  }
                  if (exists) {
                    activity.audioCacheService.setInCache(uri, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  // Both outcomes change the record, so the list is redrawn either way.
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a QUEUED record starts downloading only for downloadable
                // items that are not live streams. Starting a download does not by itself set
                // changed.
                if (autoDownload &&
                    (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && (!item.type.isLiveStream())) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) ||
                         (state == CacheItem.CacheState.STREAMING)) {
                  if ((!isCurrent) || (!isCurrentItem)) {
                    activity.audioCacheService.setStatus(uri,
                                                             CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // This runs even for untracked uris. The current row gets STREAMING or PLAYING while
              // the service plays, PAUSED while it is paused, and is left alone in any other
              // state.
              if (isCurrent && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri,
                                                             CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setStatus(uri,
                                                             CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri,
                                                           CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {

          // Without a playback service only the file checks run; no status is derived from
          // playback.
          int n = activity.playlist.size();
          for (int i = 0; ((i < n) && (!isCancelled())); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  // A pinned item whose cached file is gone is no longer cached.
                  boolean exists = false;
                  if (keepCached &&
                      (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0)) {
                    File cachedFile =
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    exists = cachedFile.exists();
                  }
                  if (!exists) {
                    activity.audioCacheService.setInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The file is downloaded but was not marked pinned.  Either
                  // mark it pinned, or reset its state.
                  boolean exists = false;
                  if (keepCached &&
                      (activity.audioCacheService != null) &&
                      (cacheItem.fileName != null) &&
                      (cacheItem.fileName.length() > 0)) {
                    File cachedFile =
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    exists = cachedFile.exists();
                  }
                  if (exists) {
                    activity.audioCacheService.setInCache(uri, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed so onPostExecute can cast the Object result back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled run or a run with no changes leaves the list as it is.
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  public class AudioServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped while the service holds another playlist, so the controls reflect
      // only this activity's playlist.
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
        intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the state extra is missing or is not a constant name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // While preparing, the title comes from the service, the pause button shows, the timer
          // stops blinking and visibly resets to 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // blinker.stop() can leave the timer in its hidden phase, so it is made visible again
            // here and in the Playing and Stopped cases.
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }

          // On pause the play button returns and the timer starts blinking.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }

          case Playing: {
            // refreshPlayerUi reloads the position and restarts the once-a-second progress
            // updater.
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }

          case Stopped: {
            // onStop nulls seekBar, so it may have to be found again before it can be reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked only when it shows something other than no_track, so a no_track
            // message stays in place.
            if ((statusText != null) &&
                (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          }

          default:
            break;
        }
        // Every state change redraws the rows so their status indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is passed to both the seek bar and TimeFormatter
          // unchanged.
          int seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track. A real title that arrives while the service
        // is stopped is blanked instead, unless no_track is already showing.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        }
        else if ((audioService != null) &&
                 (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
        // The error message replaces the title; a broadcast without a message changes nothing.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  public class SetRingtoneReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  public class PlaylistManagerReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // expand is worked out against the old playlist, before the field is replaced below, and
        // decides whether the service is handed the new playlist.
        boolean expand = false;

        // Hand the new playlist to the service if it has none or is playing the old one
        if ((audioService != null) &&
            ((audioService.getPlaylist() == null) ||
             audioService.getPlaylist().isSamePlaylist(playlist))) {
          expand = true;
        }
        // Repeat mode always starts OFF here, and shuffle comes from the saved preference.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Get new playlist
        Playlist newPlaylist = Radio94797_PlaylistManager.getCurrentPlaylist();
        // A null current playlist means there is nothing to adopt, so the activity keeps its old
        // playlist.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // updateServicePlaylist runs before the list refresh, so the service's current track
          // index carries over to the new playlist.
          updateServicePlaylist(playlist);
          refreshList();
          // Only the load path saves again; the expand path asks the manager to save through
          // SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (expand) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlayerUi();
          // A paused service keeps its timer blinking after the list is replaced.
          if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, one is expanded from the resource arrays.
        expandPlaylist();
      }
      else if ("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean expand = false;

        // Hand the new playlist to the service if it has none or is playing the old one
        if ((audioService != null) &&
            ((audioService.getPlaylist() == null) ||
             audioService.getPlaylist().isSamePlaylist(playlist))) {
          expand = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Get new playlist
        Playlist newPlaylist = Radio94797_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          if (expand) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Stops the refresh spinner that expandPlaylist started, whether or not a playlist
        // arrived.
        hideRefreshProgress();
      }
      else if ("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an effect: it
          // stops the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              {
                hideRefreshProgress();
              }
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  //====================================================================================================================
  //  Lambdas, local classes, and anonymous classes
  //====================================================================================================================

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The service comes from the binder's reference; the null checks below cover a null result.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshPlayerUi();
      if ((audioService != null) && isPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      // An empty service takes this activity's playlist. A service already holding the same
      // playlist keeps its own instance, which the activity and the adapter adopt so the list
      // shows the service's current index.
      if ((Radio94797.this.playlist != null) && (audioService != null)) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
          audioService.setPlaylist(Radio94797.this.playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }
        else if (Radio94797.this.playlist.isSamePlaylist(currentPlaylist)) {
          Radio94797.this.playlist = currentPlaylist;
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
          }
        }
        // A requested track wins over autoPlayPending. Both are cleared so a later reconnect does
        // not play again. Autoplay here needs the playlist to exist when the service connects;
        // otherwise refreshList consumes the request. As there, it plays only if the service is
        // stopped, or is paused on another playlist.
        boolean same = Radio94797.this.playlist.isSamePlaylist(audioService.getPlaylist());
        // Example: a service paused on another playlist, or a stopped one, lets a launch with
        // AutoPlayTrack 3 start row 3; a service paused on this playlist does not.
        boolean canAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && (!same));
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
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
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  //--------------------------------------------------------------------------------------------------------------------

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Once bound, the cache service is pointed at its two data files by name.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio94797_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping cacheLoader along with the binding leaves no loader tied to the lost service.
      cacheLoader = null;
    }
  };

  //--------------------------------------------------------------------------------------------------------------------

  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Toggles the visibility of the timer so that it blinks
      if (currentTimeView != null) {
        if (progressToggle) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        progressToggle = !progressToggle;
      }
    }
  });

  //--------------------------------------------------------------------------------------------------------------------

  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Updates the current time of the timer every second
      // while the track is playing
      if (audioService != null) {
        // With a seek bar the updater reschedules itself on the seek bar, otherwise on the time
        // view. It reschedules only while the service plays, so it stops by itself after a pause
        // or stop.
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          // -1 means the service has no position, and the timer shows 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
          return;
        }
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  //====================================================================================================================
  //  Overridden methods
  //====================================================================================================================


  @Override
  protected void setContentView() {
    // Chooses the audio_main layout that every view lookup in this activity relies on.
    setContentView(R.layout.audio_main);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
    // The result code is ignored; canWriteSettings is checked again, and a grant moves on to the
    // storage permission step for the remembered request.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestRingtonePermissionOrSet(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the service this playlist each time and starts the current index, or 0 when
        // there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX",
                          (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // While the service plays this playlist, prev and next go through the service. Otherwise
        // only the local current index moves, the rows are redrawn and nothing starts playing.
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
      else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, stores the choice and
        // toasts the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing
        // playlist or mode counts as OFF.
        Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
            playlist.repeatMode :
            Playlist.RepeatMode.OFF;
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

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  // Runs the pending ringtone request once the write external storage
  // permission was granted
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Request codes 1, 2 and 3 map to setAsRingtone types 1, 2 and 4, which getRingtoneTypeName
    // names ringtone, notification sound and alarm sound. A denied or empty result does nothing.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, 1);
        }
        break;

      case 2:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, 2);
        }
        break;

      case 3:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, including codes this activity did not
    // issue.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every receiver in onStart registers and unregisters through this local manager, so only
    // in-app broadcasts arrive.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio94797_activity_title);
    // The music_controls stub becomes radio_controls. With NO_ID the inflated view keeps the id
    // from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play button is used to start the radio station.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // The pause button is used to pause the radio station.
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // The stop button is used to stop the radio station.
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Computed once; a second onCreate call on the same instance does not overwrite it.
    if (defaultTitleId == -1) {
      defaultTitleId = AppUtils.getAccentColor(this);
    }
    Bundle state = savedInstanceState;
    boolean restoringTrackInfo;
    // Restores the dialog, title and refresh state saved by onSaveInstanceState.
    if (state != null) {
      // Retrieve info about any dialogs we created
      restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = state.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
      // A restored pending lookup counts as track info being shown, so the playlist is not forced
      // to reload below.
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
      statusText = state.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStarted = state.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // -1 when the launch intent has no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay is armed only on a fresh launch that did not come from a notification, so
    // recreation or a return from the playback notification does not restart playback.
    autoPlayPending = (state == null) && !fromNotification;
    // A load or expansion is already running; PlaylistManagerReceiver receives its result and puts
    // the playlist in place.
    if (Radio94797_PlaylistManager.isLoading(this)) {
      // PlaylistManagerReceiver will call refreshList() when the list is ready.
      if (state == null) {
        // Worked out only on a fresh start; after recreation the restored flags are kept.
        playlistExpandable = Playlist.isExpandable(this,
                                                          R.array.Radio94797_track_types,
                                                          R.array.Radio94797_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Start the refresh progress animation while the playlist is expanding.
      if (Radio94797_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }
    else {
      playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio94797_track_types,
                                                        R.array.Radio94797_track_files);
      if (playlistExpandable) {
        // Load the saved playlist; it is reloaded when older than one day,
        // unless track info is being shown.
        needRefreshAction = true;
        // The normal limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; 0 is passed while track info
        // is up or being restored.
        loadPlaylistIfStale((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        // A playlist that is not expandable is built right away from the resource arrays and shown
        // with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94797/radio_playlist_464467_504518_94797";
        Playlist.PlaylistExpander resources = expander.addTracks(this,
                                                                     R.array.Radio94797_track_files,
                                                                     R.array.Radio94797_track_titles,
                                                                     R.array.Radio94797_track_descriptions,
                                                                     R.array.Radio94797_track_types);
        resources.source = Playlist.PlaylistSource.AUTOMATIC;
        resources.shuffleMode = getPlaylistMode();
        resources.repeatMode = Playlist.RepeatMode.OFF;
        resources.ownerClassName = getClass().getName();
        playlist = resources.build();
        refreshList();
      }
    }

    // Set volume control to music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Fills the content ad slot in the layout.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = mgr.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyToolbarColor to take the text color from the toolbar theme.
    applyToolbarColor(-1);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    // Dialog 2 shows track info and dialog 3 is the lookup's progress. The activity keeps each
    // created dialog until removeDialog, and onPrepareDialog runs before every show.
    switch (dialogId) {
      case 2: {
        // Track info dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog clears the flag so the dialog is not rebuilt after
                // recreation.
                showingTrackInfo = false;
              }})
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case 3: {
        // Progress dialog while querying track info
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancel acts only while a task runs: it stops the task, drops the pending item
                // and discards the dialog so the next lookup gets a new one.
                if (currentTrackTask != null) {
                  currentTrackTask.cancel(true);
                  currentTrackTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
                }
              }
            });
        return progress;
      }
    }
    return super.onCreateDialog(dialogId);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        updateRefreshMenu();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onDestroy() {
    // cancel(true) may interrupt a running lookup. The service reference is dropped together with
    // it.
    if (currentTrackTask != null) {
      currentTrackTask.cancel(true);
      currentTrackTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Each track menu item carries the row position as its item id and the command as its group
    // id, as onCreateTrackContextMenu adds them; -1 is left to the superclass.
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    // Handle track menu commands
    int menuId = item.getGroupId();
    switch (menuId) {
      // Remembers the item and shows the progress dialog; onPrepareDialog for dialog 3 then starts
      // the matching lookup.
      case 6:
        // Track info
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(id);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            pendingTrackItem = trackItem;
            showDialog(3);
          }
        }
        return true;

      case 1:
        // Ringtone setting takes two steps: the write-settings grant first, then the storage
        // permission. With the allowed flag false the command is swallowed.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermissionOrSet(1, id);
          }
          else {
            requestWriteSettingsPermission(1, id);
          }
        }
        return true;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermissionOrSet(2, id);
          }
          else {
            requestWriteSettingsPermission(2, id);
          }
        }
        return true;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermissionOrSet(3, id);
          }
          else {
            requestWriteSettingsPermission(3, id);
          }
        }
        return true;

      case 4: {
        // Share
        if (shareAllowed) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null) {
              String nowPlaying = buildListeningText(trackItem);
              String text = (nowPlaying.length() == 0) ?
                  getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) :
                  nowPlaying;
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;
      }

      case 16:
        // Pause
        if ((audioService != null) && (playlist != null)) {
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (same && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            startService(intent);
          }
        }
        return true;

      case 17:
        // Stop
        if ((audioService != null) && (playlist != null)) {
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (same && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            startService(intent);
          }
        }
        return true;

      case 18:
        // Reset
        if ((audioService != null) && (playlist != null)) {
          boolean handled = false;
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (same && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(id), 0);
            }
            handled = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(id), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      case 14:
      case 15:
        // Play
        playTrack(id);

        analyticsEventName();
        getActivityTitleForAnalytics();
        return true;

      case 12:
        // Download
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(id);
          if ((trackItem != null) && trackItem.isDownloadable() &&
              (!trackItem.type.isLiveStream())) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(trackItem.uri);
            }
            else {
              Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
              intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", trackItem.uri);
              intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;

      case 11: {
        // Download and play
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(id);
          if ((trackItem != null) && trackItem.isDownloadable() &&
              (!trackItem.type.isLiveStream())) {
            // Separate IdGenerator codes keep the two PendingIntents apart; the platform treats
            // PendingIntents with the same request code and equal intents as one, ignoring extras.
            int requestCode = IdGenerator.next();
            Playlist list = playlist;
            String title = trackItem.title;

            // The play intent names the row, player type 3, the playlist id and the manager's
            // action prefix, plus a nested PendingIntent that loads the saved playlist file. The
            // cache service receives it as the autoplay intent for after the download.
            Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class);
            playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            if (list != null) {
              playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94797_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
            }
            Intent intent = Radio94797_PlaylistManager.buildLoadIntent(this,
                "Radio94797_playlist.json");
            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                                         intent, 0));

            final PendingIntent pendingIntent =
                PendingIntent.getService(this, requestCode, playIntent, 0);
            if ((pendingIntent != null)) {
              if ((audioCacheService != null)) {
                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
              }
              else {
                Intent intent2 = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                intent2.putExtra("com.pridetia.germanyradio.extra.FROM_URI", trackItem.uri);
                intent2.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                intent2.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent2);
              }
            }
            else {
              // Without a PendingIntent nothing is downloaded and the analytics calls are skipped.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
              return true;
            }

            analyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }

      case 19:
        // Delete
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(id);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(trackItem.uri);
            }
            else {
              Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
              intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", trackItem.uri);
              startService(intent);
            }
          }
        }
        return true;

      case 13:
        // Cancel download
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem trackItem = playlist.getItem(id);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The list position and playback state are saved before the playlist is rebuilt.
        savePlaybackState();
        expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share: {
        String nowPlaying = "";
        // The service's now-playing text is preferred while it has a track, with the uri appended
        // for remote items. Otherwise the playlist's current row is used, and with neither the app
        // name.
        if ((audioService != null) && audioService.hasCurrentTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) &&
              (!trackTitle.equals(getString(R.string.no_track)))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += item2.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlaying = buildListeningText(playlist.getCurrentItem());
        }
        String text = (nowPlaying.length() == 0) ?
            getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) :
            nowPlaying;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);

        handled = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        // handled stays false for the shuffle items, so the superclass also sees them.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          Intent intent2 = new Intent(audioService.getStopAction(),
                                      null,
                                      this,
                                      audioService.getClass());
          startService(intent2);
        }
        handled = true;
        break;

      case R.id.repeat_mode_all:
        // The repeat items count as handled only when a playlist exists.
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

      default:
        break;
    }
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onPause() {
    super.onPause();
    // Every pause stores the visible row and the playback state, so refreshList can scroll back
    // later.
    savePlaybackState();
    retainedForConfigChange = false;
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    // Fills dialog 2 from the trackInfo fields; each empty field hides its heading, line and text.
    if (dialogId == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = null;
        View heading = null;
        View line = null;

        // Show track title
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A missing or empty title shows track_has_no_title.
          textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                           trackInfoTitle :
                           getString(R.string.track_has_no_title));
        }

        // Show or hide track artist
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        // Show or hide track album
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        // Show or hide track year
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        // Show or hide Shoutcast info
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }

        // Show or hide track description
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) { heading.setVisibility(View.VISIBLE); }
          if (line != null) { line.setVisibility(View.VISIBLE); }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the dialog has laid out its text; before
              // layout there is nothing to scroll.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) { heading.setVisibility(View.GONE); }
          if (line != null) { line.setVisibility(View.GONE); }
          if (textView != null) { textView.setVisibility(View.GONE); }
        }
      }
    }
    else if (dialogId == 3) {
      // Dialog 3 starts the lookup matching the pending item's kind.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          // A live stream is queried over the network unless its uri equals lastBadHtml, in which
          // case empty info is shown at once.
          if (hasNewHtml(trackItem.uri)) {
            pendingTrackItem = trackItem;
            ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio94797$15(this, trackItem));
            currentTrackTask = task;
            task.execute(new String[]{trackItem.uri});
          }
          else {
            showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        }
        else {
          pendingTrackItem = trackItem;
          TrackInfoCallback listener = new ShowTrackInfoCallback(this, trackItem);
          if (trackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            currentTrackTask = task;
            try {
              String filename = trackItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // Asset paths get the playlist folder as a prefix: folder "music" and uri "a.mp3"
              // open "music/a.mp3".
              if ((folder != null) && (!"".equals(folder))) {
                filename = folder + "/" + filename;
              }
              AssetFileDescriptor afd = getAssets().openFd(filename);
              task.execute(new AssetFileDescriptor[]{afd});
            }
            catch (IOException e) {
              e.printStackTrace();
              currentTrackTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                // Removal is posted so it runs after showDialog has finished showing the dialog
                // being prepared. Removing it from inside onPrepareDialog would happen before it
                // is shown. The item's title and description are shown instead.
                handler.post(new Radio94797$17(this, trackItem));
              }
            }
          }
          else {
            // Items that are neither live streams nor assets are looked up remotely by uri.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            currentTrackTask = task;
            task.execute(new String[]{trackItem.uri});
          }
        }
      }
      else {
        // A progress dialog with no pending item, for example one restored without a lookup, is
        // removed the same way, and unable_to_get_track_info is toasted.
        if (handler != null) {
          handler.post(new UnableToGetTrackInfoRunnable(this));
        }
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onRestart() {
    super.onRestart();
    // Pick up playlist changes made while this activity was stopped.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio94797_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onResume() {
    super.onResume();
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is saved only while a lookup runs; onCreate treats its presence as track
    // info being restored.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the view only while the dialog shows; otherwise the key is
    // absent and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      final View trackInfoViewFinal = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoViewFinal != null) {
        trackInfoScrollY = trackInfoViewFinal.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    // Bind to the service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);
      intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered once per start; onStop unregisters it and sets it to null, so
    // the next onStart registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
      audioFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.pridetia.germanyradio.Radio94797.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }
    // Before the new connection completes, this can only use an audioService reference left from
    // an earlier binding, since onStop does not clear it.
    refreshPlayerUi();
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist when the activity goes to the background.
    if (playlistExpandable &&
        (!Radio94797_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind that is still pending, so no connection outlives the start.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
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
    // The dropped view references are looked up again on their next use.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onToolbarSwatchReady(int currentColor, int darkColor) {
    // -1 means the swatch has no color, and the controls keep their background. The dark color
    // goes to applyToolbarColor, where -1 falls back to the theme.
    if (currentColor != -1) {
      toolbarColor = currentColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(darkColor);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onUserLeaveHint() {
  }

  //====================================================================================================================
  //  Overridden methods from AndromoActivity
  //====================================================================================================================

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio94797_activity_title);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public String[] getParentClassNamesArray() {
    // Parent screen class names come from the activity_000_classes resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper with the "material" key whether the parent screen can be reached.
    return activityHelper.isReachable(this, "material");
  }

  //--------------------------------------------------------------------------------------------------------------------

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  //====================================================================================================================
  //  Methods from interface PlaylistAdapter.ItemClickListener
  //====================================================================================================================

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored, such as RecyclerView.NO_POSITION, which is -1.
    if (position < 0) {
      return;
    }

    playTrack(position);

    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  //====================================================================================================================
  //  Methods from interface PlaylistAdapter.TrackMenuListener
  //====================================================================================================================

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // An invalid position leaves the menu empty. Group ids here are the command codes that
    // onContextItemSelected switches on, and the item id is the row position.
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }

    AudioItem trackItem = playlist.getItem(position);
    if (trackItem != null) {
      menu.setHeaderTitle(trackItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneAllowed) {
      // The ringtone entry also needs telephony; hasTelephony treats a missing TelephonyManager as
      // present.
      if (hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
    }

    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  //====================================================================================================================
  //  Private methods
  //====================================================================================================================

  private String buildListeningText(AudioItem item) {
    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
    // item then gets " " and its uri appended, and the result is wrapped in listening_to.
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // title is non-empty here, so a remote item yields title plus uri and a local item just
        // the title.
        nowPlaying = item.isRemote() && (title.length() > 0) ?
            title + " " + item.uri :
            (item.isRemote() ? item.uri : title);
      }
      else {
        String uri = item.uri;
        // No title was provided, so use the uri instead.
        if ((uri != null) && (uri.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }
    // Empty text is returned as is, so the callers fall back to the app name.
    if (nowPlaying.length() == 0) {
      return nowPlaying;
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void expandPlaylist() {
    // Create and save the expanded playlist, then load it as the
    // current playlist.
    Intent intent = new Intent("com.pridetia.germanyradio.Radio94797.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Radio94797_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio94797/radio_playlist_464467_504518_94797";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio94797_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio94797_track_files);
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio94797_track_titles);
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio94797_track_descriptions);
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio94797_track_types);
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
                    "Radio94797_playlist.json");
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshMenu();
  }

  //--------------------------------------------------------------------------------------------------------------------

  private static String analyticsEventName() {
    // Always returns "radio_event".
    final String radioTypeName = "Radio".toLowerCase();
    return radioTypeName + "_event";
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void applyToolbarColor(int color) {
    // -1 takes the text color from the toolbar_theme style; if that attribute does not resolve,
    // the previous toolbarTextColor stays. The color then tints the play, pause and stop icons and
    // colors the title and time text.
    if (color == -1) {
      int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, styleId));
        toolbarTextColor = color;
      }
    }
    else {
      toolbarTextColor = color;
    }

    // Derive the icon tint from the toolbar theme and the text color.
    toolbarAccentColor = toolbarTextColor;
    int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, styleId), toolbarTextColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;

    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }

    view = (ImageView) findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private boolean canWriteSettings() {
    // From Android 6.0 on, writing system settings needs a per-app grant from the settings screen;
    // earlier versions need no grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private boolean hasNewHtml(final String uri) {
    // False for a null uri or for the uri recorded in lastBadHtml.
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  //--------------------------------------------------------------------------------------------------------------------

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
    // none.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void hideRefreshProgress() {
    // Collapses the spinner and clears progressStarted, so a later menu creation does not start it
    // again.
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStarted = false;
  }

  //--------------------------------------------------------------------------------------------------------------------

  private boolean isPlaylistPlaying() {
    // Means the service holds this same playlist, whatever its play state; the receivers and
    // refreshPlayerUi use it to ignore other playlists.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void loadPlaylistIfStale(long maxAgeMillis) {
    // The manager decides from maxAgeMillis whether the saved file is used; its reply arrives as
    // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
    Intent intent = new Intent("com.pridetia.germanyradio.Radio94797.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Radio94797_PlaylistManager.class);
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94797_playlist.json");
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // Create the adapter on first use.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94797);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Without a bound service both requests stay in place for onServiceConnected.
    if ((playlist != null) && (audioService != null)) {
      // Autoplay happens only if the service is stopped, or is paused on another playlist. The
      // request is consumed either way, so it never fires twice.
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && (!same))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
        return;
      }
      if (autoPlayPending) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && (!same))) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void requestRingtonePermissionOrSet(int requestCode, int position) {
    // The request is remembered first, because the rationale dialog and the permission prompt both
    // finish asynchronously and need it back.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat
        .checkSelfPermission(this,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // After an explanation, OK requests the permission with the remembered code for
        // onRequestPermissionsResult; cancel, or any other button, drops the request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Radio94797.this,
                                                                    new String[]{
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                    },
                                                                    pendingRequestCode);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          });
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE
                                          },
                                          requestCode);
      }
    }
    else {
      // Permission already held: the same mapping as onRequestPermissionsResult applies. Example:
      // the alarm entry, code 3, calls setAsRingtone with type 4, named alarm_sound.
      switch (requestCode) {
        case 1:
          setAsRingtone(pendingTrackIndex, 1);
          break;

        case 2:
          setAsRingtone(pendingTrackIndex, 2);
          break;

        case 3:
          setAsRingtone(pendingTrackIndex, 4);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void requestWriteSettingsPermission(int requestCode, int position) {
    // OK opens the system write-settings screen for this package with request code 50, which
    // onActivityResult picks up; cancel drops the request.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                              startActivityForResult(intent, 50);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                        }
                      });
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, and row 0 is stored instead. The playback state name and
      // the current index are saved too, and commit writes synchronously.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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

  //--------------------------------------------------------------------------------------------------------------------

  private void savePlaylist() {
    Intent intent = new Intent("com.pridetia.germanyradio.Radio94797.PlaylistManager.action.SAVE",
                               null,
                               Radio94797.this,
                               Radio94797_PlaylistManager.class);
    intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
                    "Radio94797_playlist.json");
    // The manager gets the playlist through its static current-playlist slot before SAVE starts.
    Radio94797_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void playTrack(int position) {
    if (playlist != null) {
      // The index is set even when nothing plays, so the row still becomes current.
      playlist.setCurrentIndex(position);
    }

    // Don't play an invalid item
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter lookup also validates the position; without an item or a service nothing starts.
    AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
    if ((item == null) || (audioService == null)) {
      return;
    }

    // Tell service about the new item that we want to play
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoResume(false);

    // Start or update the service with the track to play.
    Intent intent = new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
    intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
    startService(intent);

    // Track title will be taken from the audio service
    trackTitleView = null;
    if (serviceBound) {
      refreshPlayerUi();
    }
    else {
      serviceBinding = true;
      // Without a binding, the play intent is bound as well, and onServiceConnected refreshes the
      // controls.
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void refreshPlayerUi() {
    // Does nothing unless the service holds this playlist.
    if ((audioService != null) && isPlaylistPlaying()) {
      // Refresh the current track
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        // Example: a position of -1 shows 0:00; any other value goes through TimeFormatter.format.
        setTimeText((seekPosition != -1) ?
                        TimeFormatter.format(seekPosition) :
                        "0:00");
        if (audioService.isPlaying() && (currentTimeView != null)) {
          // The updater reschedules itself every second while the service plays.
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void setAsRingtone(int position, int type) {
    // External storage must be mounted, and live streams are refused. The ringtone type (1) also
    // needs telephony; notification and alarm sounds do not. A valid request starts
    // SetRingtoneService with the item, the playlist folder and the type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ?
            playlist.getItem(position) :
            null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
          }

          if (hasTelephony() || (type != 1)) {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
          else {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the mode to both this and the service's playlist and stores it under PLAYLIST_MODE,
   * where getPlaylistMode reads it. A null message, as from the menu items, shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The service and the local playlist both get the mode, and it is stored under REPEAT_MODE in
   * the same preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void setTimeText(String text) {
    // Looked up on first use, and again after onStop.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String item) {
    // Stored before the view check, so the text is saved even while the view is missing.
    statusText = item;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(item);
    }
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  //--------------------------------------------------------------------------------------------------------------------

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Clearing the task first makes the progress dialog's cancel listener do nothing. The dialog
    // work is posted to the main thread, where dialog 3 is removed and dialog 2 shown.
    currentTrackTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              // ShoutcastInfo.empty() is compared by identity; a real result puts the song title
              // two line separators below the item title.
              if ((info != null) && (info != ShoutcastInfo.empty())) {
                String property = System.getProperty("line.separator");
                // With a song title, the title becomes title, two line separators, then the
                // song title.
                trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + property + property + info.getSongTitle() :
                    item.title;
                // Any nonzero status counts as online.
                String status = getString((info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
                // Status, current and unique listeners, peak, maximum and bitrate each take one
                // line.
                trackInfoShoutcast = status + property +
                    getString(R.string.metadata_current_listeners,
                              info.currentListeners,
                              info.uniqueListeners) + property +
                    getString(R.string.metadata_peak_listeners,
                              info.peakListeners) + property +
                    getString(R.string.metadata_max_listeners,
                              info.maxListeners) + property +
                    getString(R.string.metadata_bitrate,
                              info.bitrate);
              }
              else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              }
              // Artist, album and year are blanked, so onPrepareDialog hides their sections.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              hasNewHtml(item.uri);
            }
          });
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        // Created on first use with empty text, then reused with new text.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  // Gives the audio service the new playlist, keeping the current track
  // when the service is playing a copy of the same playlist.
  private void updateServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        // Every caller shown sets playlist to newPlaylist first, so the matches check compares the
        // service playlist with the new one.
        Playlist.ensureInitialized();

        if (!oldPlaylist.matches(playlist)) {
          // A service holding a different playlist keeps it and is not handed the new one.
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // See if the current index is still valid
          int newIndex = oldPlaylist.getCurrentIndex();
          // The old index is kept if its item is the service's current one. Otherwise the current
          // item is searched for in the new playlist, first as an item and then by uri. Example:
          // the old index 2 now holds another track, and the playing track sits at 5, so 5 is
          // used.
          if ((newIndex == -1) ||
              !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                                     audioService.getCurrentItem())) {
            // The track isn't the one currently playing in the audio
            // service.
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              newIndex = newPlaylist.indexOf(item);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              newIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        // The new playlist takes over the service's play state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void updatePlayPauseButtons(boolean playing) {
    // Play shows unless the service is playing this playlist, and pause shows only then, so at
    // most one of the two is visible.
    boolean playlistPlaying = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playlistPlaying) {
        // Change play button to invisible
        playButton.setVisibility(View.GONE);
      }
      else {
        // Change play button to visible
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playlistPlaying) {
        // Change pause button to visible
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        // Change pause button to invisible
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private String getRingtoneTypeName(int type) {
    // Types 1, 2 and 4 are the ones setAsRingtone receives; any other value throws.
    switch (type) {
      case 4:
        return getString(R.string.alarm_sound);

      case 2:
        return getString(R.string.notification_sound);

      case 1:
        return getString(R.string.ringtone);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  //====================================================================================================================
  //  Private methods for loading and saving state
  //====================================================================================================================

  private SharedPreferences getPrefs() {
    // A shared preferences file holding the shuffle and repeat modes, separate from the activity
    // preferences that hold listIndex.
    return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
  }

  //====================================================================================================================
  //  Private methods for action bar and options menu
  //====================================================================================================================

  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences preferences = getPrefs();
    // A saved name wins, and valueOf throws if it is not a constant. Without one the playlist's
    // mode is used, then the service's, then SEQUENTIAL.
    String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      mode = (playlist != null) ?
          playlist.shuffleMode :
          ((audioService != null) ?
              audioService.getShuffleMode() :
              Playlist.ShuffleMode.SEQUENTIAL);
    }
    return mode;
  }

  //--------------------------------------------------------------------------------------------------------------------

  private void updateRefreshMenu() {
    // Start the refresh progress now if the menu item exists,
    // otherwise start it once the menu is created.
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // The spinner is running now, so nothing waits for the menu.
        progressStarted = false;
    }
    else {
        progressStarted = true;
    }
  }
}
