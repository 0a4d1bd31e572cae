/*
 * Shows a playlist of radio streams and audio tracks in a RecyclerView and drives playback by
 * sending action intents to a bound AudioService, then mirrors the service's state in the control
 * panel through local broadcasts. onStart binds the service and registers three receivers, and
 * onStop undoes both and saves the playlist when it is expandable. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio94790_PlaylistManager, whose results come back through PlaylistManagerReceiver. Track
 * context menus lead to a track-info dialog filled by background tasks, to setting a ringtone,
 * notification or alarm sound behind permission checks, to sharing, and to cache downloads. Dialog
 * contents, menu flags and the status text are saved in the instance state so they survive
 * recreation.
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
import android.text.format.DateUtils;

/**
 * Activity for streaming radio.
 */
public class Radio94790 extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
   private static boolean DEBUG = true;
   /**
    * A single static checker serves every instance; isParentReachable asks it about this activity
    * with the "material" argument.
    */
   private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

   // Extras and saved state
   private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
   /**
    * EXTRA_AUTO_PLAY_TRACK and EXTRA_FROM_NOTIFICATION are read from the launch intent in
    * onCreate. The other EXTRA_ keys name bundle entries that onSaveInstanceState writes and
    * onCreate reads back, so each key must stay the same on both sides.
    */
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
   private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   /**
    * Despite the name, this key holds a Parcelable AudioItem (pendingItem), not a flag. Whether it
    * is present on restore is what tells onCreate that a track-info fetch was running.
    */
   private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
   private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String EXTRA_STATUS_TEXT = "StatusText";
   private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   /**
    * The playlist file name is passed to the playlist manager for load, save and expand, and to
    * createLoadIntent for the download-then-play PendingIntent, so all of them use one file.
    */
   private static final String PLAYLIST_FILENAME = "Radio94790_playlist.json";
   /**
    * When the cache service connects it selects the shared cache file and then preloads this
    * activity's own cache file.
    */
   private static final String AUDIO_CACHE_FILENAME = "Radio94790_cache.dat";
   private static final String AUDIO_CACHE_SELECTED_FILENAME = "audio_cache.dat";
   /**
    * Maximum age of a saved playlist when loading it: one day. onCreate passes 0 instead when a
    * track-info dialog is being restored.
    */
   private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

   // Dialogs
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Ids for showDialog, removeDialog and onCreateDialog. The progress dialog is removed, not
    * dismissed, so that every showDialog builds it again and onPrepareDialog starts a new fetch.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   // Context menu groups
   private static final int CONTEXT_RINGTONE = 1;
   /**
    * Context menu group ids. The item id of each entry carries the playlist position, and the
    * group chooses the action. onContextItemSelected also handles the literal groups 11 to 19,
    * which are not declared here.
    */
   private static final int CONTEXT_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_ALARM_SOUND = 3;
   private static final int CONTEXT_SHARE = 4;
   private static final int CONTEXT_TRACK_INFO = 6;

   // Ringtone request codes
   private static final int PERMISSION_RINGTONE_SET = 1;
   /**
    * These codes serve twice: as runtime-permission request codes and as pendingRequestCode, which
    * picks the sound type (1 ringtone, 2 notification, 4 alarm) once permission arrives.
    */
   private static final int PERMISSION_NOTIFICATION_SOUND_SET = 2;
   private static final int PERMISSION_ALARM_SOUND_SET = 3;
   /**
    * Activity-result code for the system write-settings screen, which onActivityResult checks.
    */
   private static final int REQUEST_SYSTEM_SETTING = 50;

   private int toolbarColor;
   /**
    * Mirrors the text last put in the track title view. It is saved and restored, and the
    * receivers compare it with the no_track string.
    */
   private String statusText;

   // Service
   private AudioService audioService;
   /**
    * A null receiver field means "not registered". onStart registers only when the field is null,
    * and onStop unregisters and sets it back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;

   // Cache service
   private boolean cacheServiceBound;
   /**
    * May be null while the cache service is not bound. Most cache actions then start
    * AudioCacheService with an intent instead; cancelling a download has no such fallback.
    */
   private AudioCacheService audioCacheService;

   // Receivers
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   // Track info dialog
   private View trackInfoView;
   /**
    * The track-info dialog's contents. showTrackInfo fills them, onPrepareDialog displays them,
    * and they are saved and restored so the dialog can be rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose track info is being fetched. Non-null means a fetch is running or about to
    * start. showTrackInfo, the progress dialog's cancel and onDestroy set it back to null.
    */
   AudioItem pendingItem;
   TrackInfoTask trackInfoTask;
   /**
    * isDifferentBadHtml compares this with a live stream's uri; when they are equal the Shoutcast
    * fetch is skipped and empty info is shown. volatile makes a write from another thread visible
    * to the main thread.
    */
   volatile String lastBadHtml;

   // Playlist expansion
   private boolean playlistExpandable;
   /**
    * Set only on a fresh launch that did not come from a notification. It is used up by whichever
    * runs first with both a playlist and a service: onServiceConnected or refreshList.
    */
   private boolean autoPlayPending;

   // State
   private boolean retainingInstance;

   // Recycler view
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // Menu
   private MenuItem refreshMenuItem;
   /**
    * refreshMenuItem is null until the options menu exists. A request to show progress before then
    * is stored in startProgressWhenReady and replayed in onCreateOptionsMenu.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
    */
   private boolean needRefreshAction;

   /**
    * True while the track-info dialog is on screen. It is saved across recreation, and it makes
    * onCreate load the playlist with a max age of 0.
    */
   boolean showingTrackInfo;

   // Playlist
   private Playlist playlist;
   /**
    * Set back to null when the cache service disconnects.
    */
   private CacheLoadTask audioCacheClient;

   // Views
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * -1 means "not set yet"; onCreate replaces it with the accent color.
    */
   int themeColor = -1;

   // Player
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from preferences in onStart. The intents sent to the service carry player type 3
    * regardless of this field.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Starting colors; applyThemeColor overwrites both before the controls are tinted.
    */
   private int toolbarTextColor = -536870913;
   private int toolbarSecondaryColor = -536870913;
   /**
    * serviceBound is set when the connection arrives. serviceBinding is set when bindService is
    * called and is cleared only in onStop. Together they stop a second bind and tell onStop
    * whether to unbind.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * The next visibility the blinker will apply to the time view; each tick flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity, so posted runnables run on the main
    * thread.
    */
   private final Handler handler = new Handler();

   // Rotation
   private int lastRotation = -1;
   /**
    * Track index from the launch intent's auto-play extra, or -1. It is cleared after the first
    * auto-play attempt.
    */
   private int autoPlayTrack = -1;

   /**
    * When the service connects, the activity takes its reference, brings the two playlists into
    * line, and runs any waiting auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder carries a reference to the service instance, which may be null, so the code
         // below checks audioService again before using it.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         // This runs before the playlists are reconciled. refreshPlaybackUi does nothing unless
         // the service already holds a playlist that isSamePlaylist with this one.
         refreshPlaybackUi();

         // If the service is paused on this playlist, the time text blinks at once instead of
         // waiting for a Paused broadcast.
         if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
             (audioService.getState() == AudioService.PlaybackState.Paused))
         {
            if (blinker != null) blinker.start();
         }

         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // On a match the activity uses the service's own Playlist object, so the current
               // index and playback state are shared, and the adapter is pointed at it too. A
               // different non-empty service playlist is left as it is.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // The service has no playlist, or an empty one, so it takes this activity's
               // playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoResume(false);
            }

            // Auto-play is allowed only when the service is stopped, or paused on a different
            // playlist. Example: paused on another station's list gives true; playing anything
            // gives false.
            boolean canAutoPlay = audioService.isStopped() ||
               ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
            // An explicit track from the launch intent wins over plain auto-play. Both flags are
            // cleared even when playback is not allowed, so refreshList will not try again.
            if (autoPlayTrack >= 0)
            {
               if (canAutoPlay) playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }

            if (autoPlayPending)
            {
               // Plain auto-play starts from the first track, index 0.
               if (canAutoPlay) playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag changes; audioService keeps its old reference and serviceBinding stays
         // true until onStop.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheServiceBound = true;
         // The shared cache file is selected first, then this activity's file is preloaded.
         audioCacheService.selectFile(AUDIO_CACHE_SELECTED_FILENAME);
         audioCacheService.preloadFile(AUDIO_CACHE_FILENAME);
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // Dropping the cache client here means any later use must create a new one.
         audioCacheClient = null;
      }
   };

   /**
    * Each tick shows or hides the elapsed-time text in turn. It is started while paused and
    * stopped on Preparing, Stopped and Playing, and those stops make the text visible again.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      @Override
      public final void run()
      {
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentPosition = audioService.getPosition();
               // A position of -1 means the service has no position, so the text shows 0:00
               // instead of a formatted time.
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
               // Returns so the branch below runs only when there is no seek bar; there, only the
               // time text is updated and the update is posted on that view.
               return;
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1)
            {
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };


   //
   // Public methods
   //

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions are ignored; RecyclerView uses -1 (NO_POSITION) for a row that is no
      // longer bound.
      if (position < 0) return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }


   /**
    * Builds a track's context menu. Each entry's item id carries the position and its group
    * carries the action that onContextItemSelected runs. Track info is offered only when the item
    * exists; ringtone also needs a device that can place calls (hasTelephony); notification, alarm
    * and share each need their own enabled flag.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && (playlist.isValidIndex(position)))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationSoundEnabled)
         {
            menu.add(CONTEXT_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (alarmSoundEnabled)
         {
            menu.add(CONTEXT_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }


   //
   // Protected methods
   //

   @Override
   protected String getActivityTitleForAnalytics()
   {
      // The localized activity title, used as the analytics title and also requested after
      // playback actions.
      return getString(R.string.Radio94790_activity_title);
   }


   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }


   @Override
   protected boolean getHandleCustomWindowColor() { return false; }


   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   @Override
   protected boolean isDetailActivity() { return false; }


   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }


   @Override
   protected boolean isToolbarEnabled() { return true; }


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only the return from the write-settings screen is handled here. If writing is now allowed
      // and a request is still waiting, the request resumes with the permission check in
      // requestSetSound; otherwise the waiting request is dropped. super is called in every case.
      switch (requestCode)
      {
         case REQUEST_SYSTEM_SETTING:
         {
            if (canWriteSettings())
            {
               if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
               {
                  requestSetSound(pendingRequestCode, pendingTrackIndex);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }


   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }


   @Override
   public void onClick(View view)
   {
      if (view == null) return;

      int id = view.getId();

      // Play hands this activity's playlist to the service and sends the service's play action.
      // The track index is the playlist's current index, or 0 when there is no playlist. The
      // intent targets the running service's own class.
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
         return;
      }

      if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                       audioService.getClass());
            startService(intent);
         }
         return;
      }

      if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                       audioService.getClass());
            startService(intent);
         }
         return;
      }

      // If the service holds this playlist, the service moves to the previous track. Otherwise
      // only the local index moves, and the list is redrawn so the highlighted row follows it.
      if (id == R.id.prev)
      {
         if (isCurrentPlaylistPlaying())
         {
            Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                       audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         return;
      }

      if (id == R.id.next)
      {
         if (isCurrentPlaylistPlaying())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this,
                                       audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            // Same as previous, but the playlist is advanced with the MANUAL reason.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         return;
      }

      if (id == R.id.indicator_shuffle)
      {
         // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. A
         // toast confirms the new mode.
         if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         return;
      }

      if (id == R.id.indicator_repeat)
      {
         // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
         // playlist or a null mode counts as OFF, so the first press selects ONE_TRACK.
         Playlist.RepeatMode oldMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                                       playlist.repeatMode : Playlist.RepeatMode.OFF;

         switch (oldMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               return;
            default:
               return;
         }
      }
   }


   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      // The menu item id carries the playlist position given in onCreateTrackContextMenu, and the
      // group picks the action. An id of -1 is not from the track menu.
      if (position == -1) return super.onContextItemSelected(item);
      int group = item.getGroupId();

      switch (group)
      {
         // This only records the item and shows the progress dialog. onPrepareDialog, which runs
         // when that dialog is shown, starts the actual fetch.
         case CONTEXT_TRACK_INFO:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  pendingItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            return true;

         case CONTEXT_RINGTONE:
            // If system settings can be written, requestSetSound goes on to check storage
            // permission; otherwise the user is first asked to allow writing settings. When the
            // flag is off, break reaches the final return true, so the item counts as handled
            // either way.
            if (ringtoneEnabled)
            {
               if (canWriteSettings()) requestSetSound(PERMISSION_RINGTONE_SET, position);
               else requestWriteSettings(PERMISSION_RINGTONE_SET, position);
               return true;
            }
            break;

         case CONTEXT_NOTIFICATION_SOUND:
            if (notificationSoundEnabled)
            {
               if (canWriteSettings()) requestSetSound(PERMISSION_NOTIFICATION_SOUND_SET, position);
               else requestWriteSettings(PERMISSION_NOTIFICATION_SOUND_SET, position);
               return true;
            }
            break;

         case CONTEXT_ALARM_SOUND:
            if (alarmSoundEnabled)
            {
               if (canWriteSettings()) requestSetSound(PERMISSION_ALARM_SOUND_SET, position);
               else requestWriteSettings(PERMISSION_ALARM_SOUND_SET, position);
               return true;
            }
            break;

         // Shares the item's formatted text. If the formatter returns an empty string (no title
         // and no uri), listening_to is filled with the app name instead.
         case CONTEXT_SHARE:
            if (shareEnabled)
            {
               Intent sendIntent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     String nowPlayingText = buildNowPlayingText(audioItem);
                     if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null)
               {
                  startActivity(sendIntent);
                  return true;
               }
            }
            break;

         // Download the track, then play it
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if ((audioItem != null) && (audioItem.isDownloadable()) &&
                   (!audioItem.type.isLiveStream()))
               {
                  // Fresh request codes from IdGenerator keep this PendingIntent and the load one
                  // separate. PendingIntent.getService returns an existing PendingIntent when both
                  // the intent and the request code match.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null,
                                                 this, AudioService.class);
                  playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null)
                  {
                     playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                      Radio94790_PlaylistManager.getActionPrefix());
                  if ((title != null) && (!title.isEmpty()))
                  {
                     playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                  }

                  // The play intent carries a PendingIntent that reloads the playlist file,
                  // together with the playlist id and the manager's action prefix, so whoever
                  // fires it can rebuild the playlist.
                  Intent loadIntent = Radio94790_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  // Whoever finishes the download fires this PendingIntent to start playback.
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null)
                  {
                     // With a bound cache service the download is requested directly. Otherwise
                     // AudioCacheService is started with a DOWNLOAD intent that carries the same
                     // uri, the autoplay flag and the PendingIntent.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                     }
                     else
                     {
                        Intent downloadIntent =
                           new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                        startService(downloadIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }

                  // The play PendingIntent could not be created; the user sees a toast and the
                  // item still counts as handled.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;

         // Download the track
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if ((audioItem != null) && (audioItem.isDownloadable()) &&
                   (!audioItem.type.isLiveStream()))
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(audioItem.uri);
                     return true;
                  }

                  Intent downloadIntent =
                     new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            break;

         // Cancel a download
         case 13:
            // Cancelling needs a bound cache service; there is no intent fallback.
            if ((playlist != null) && (audioCacheService != null))
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;

         // Play the track
         case 14:
         // Groups 14 and 15 do the same thing: play the chosen position.
         case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

         // Pause the track
         case 16:
            // Pausing applies only when the position is the service's current track on this same
            // playlist.
            if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
               audioService.playerType = 3;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                          audioService.getClass());
               startService(intent);
               return true;
            }
            break;

         // Stop the track
         case 17:
            // Stop has the same guard as pause: the service must hold this playlist and the
            // position must be its current track.
            if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
               audioService.playerType = 3;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass());
               startService(intent);
               return true;
            }
            break;

         // Reset the track's progress
         case 18:
            if ((audioService != null) && (playlist != null))
            {
               boolean refreshed = false;

               // For the track the service is playing, both the service position and the stored
               // cache progress go back to 0. For any other track only the cache progress is
               // reset, which needs a bound cache service.
               if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
               {
                  audioService.playerType = 3;
                  audioService.setAutoResume(false);
                  audioService.resetPosition();
                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.getUrl(position), 0);
                  refreshed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getUrl(position), 0);
                  refreshed = true;
               }

               if (refreshed)
               {
                  // The list is redrawn so the progress shown in each row changes. Without an
                  // adapter, break still reaches the final return true.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;

         // Delete a downloaded file
         case 19:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  // A bound cache service deletes the file directly; otherwise AudioCacheService
                  // is started with a DELETE intent for the uri.
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                     return true;
                  }

                  Intent deleteIntent =
                     new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            break;

         default:
            // Groups not listed here go to the base class.
            return super.onContextItemSelected(item);
      }

      return true;
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Get local broadcast manager
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set title
      setToolbarTitle(R.string.Radio94790_activity_title);

      // Inflate controls
      ViewStub controlPanelStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlPanelStub != null)
      {
         controlPanelStub.setLayoutResource(R.layout.radio_controls);
         controlPanelStub.setInflatedId(ViewStub.NO_ID);
         // With the inflated id set to NO_ID, the inflated panel keeps the id from its own layout
         // instead of taking the stub's id.
         View controlPanel = controlPanelStub.inflate();

         if (controlPanel == null)
         {
            controlPanelStub.setVisibility(View.GONE);
         }
      }

      // Wire up player buttons
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      // The buttons are found lazily and null-checked, so a control layout without one of them
      // still works.
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) pauseButton =  (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) stopButton =  (ImageButton) findViewById(R.id.stop);
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // Get list
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The recycler view must exist in the layout; it is used without a null check. The adapter
      // is attached later, in refreshList.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Set theme color
      if (themeColor == -1) themeColor = AppUtils.getAccentColor(this);

      boolean gettingTrackInfo = false;

      // If we're recreated...
      if (savedInstanceState != null)
      {
         // Get showing track info dialog flag
         showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
   
         // Get "bad html" from track info
         lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
   
         // Get track info pending item, if any
         pendingItem = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
   
         // Get "getting track info" dialog flag
         gettingTrackInfo = (pendingItem != null);
   
         // Track info dialog fields
         trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
   
         // Get status text
         statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
         // The restored text is shown at once, before the service connects and refreshPlaybackUi
         // can supply a fresh one.
         if (statusText != null) setTrackTitleText(statusText);

         // Get progress flag
         startProgressWhenReady = 
            savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);

         // Get refresh menu item flag
         needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

         // Get playlist expandable flag
         playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
      }

      // Get auto-play
      Intent startIntent = getIntent();
      boolean fromNotification = false;

      if (startIntent != null)
      {
         autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         fromNotification = startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }

      // A bundle means recreation, for example after rotation, and then auto-play stays off so
      // playback is not started again. Example: a fresh launch from a notification also gives
      // false; a fresh launch from the launcher gives true.
      autoPlayPending = (savedInstanceState == null) && (!fromNotification);

      // While the manager is already loading or expanding, no new load is started. Its result
      // arrives through PlaylistManagerReceiver. On a fresh launch the expandable and refresh
      // flags are computed here; otherwise they come from the bundle.
      if (Radio94790_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            boolean expandable = Playlist.isExpandable(this,
                                                       R.array.Radio94790_track_types,
                                                       R.array.Radio94790_track_files);
            playlistExpandable = expandable;
            needRefreshAction = expandable;
         }

         if (Radio94790_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Radio94790_track_types,
                                                    R.array.Radio94790_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // When a track-info dialog is shown or being fetched on restore, the load is sent a
            // max age of 0 instead of one day.
            boolean loadStreams = ((!showingTrackInfo) && (!gettingTrackInfo));
            long maxAgeMillis = loadStreams ? PLAYLIST_MAX_AGE_MILLISECS : 0l;
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // A playlist that cannot be expanded is built from four parallel resource arrays
            // (files, titles, descriptions, types). Shuffle comes from preferences, repeat starts
            // OFF, and the owner is this class.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio94790/radio_playlist_464467_504518_94790";
            expander = expander.addTracks(this,
                                              R.array.Radio94790_track_files,
                                              R.array.Radio94790_track_titles,
                                              R.array.Radio94790_track_descriptions,
                                              R.array.Radio94790_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistOrder();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();

            // Installs the adapter and runs any waiting auto-play if the service is already bound.
            refreshList();
         }
      }

      // While this activity is in front, the hardware volume keys adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ad
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Get display
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // The current display rotation is stored in lastRotation.
      if (display != null) lastRotation = display.getRotation();

      // Colorize controls
      applyThemeColor(-1);
   }


   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      // The track-info dialog keeps its inflated view in trackInfoView. Both OK and cancel clear
      // showingTrackInfo, so a later save will not bring the dialog back.
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // Create new dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface di, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface di)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;

         // An indeterminate progress dialog. Cancelling it stops the running info task, drops the
         // pending item and removes the dialog. If no task is running, cancelling does none of
         // this.
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface di)
                  {
                     if (trackInfoTask != null)
                     {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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


   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      
      // When sharing is visible the share item always stays on the toolbar with a share icon;
      // otherwise it is removed from the menu.
      if (shareMenuVisible)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      
      // The refresh item stays only for expandable playlists. Keeping a reference lets
      // showRefreshProgress expand its action view, and a progress request made before the menu
      // existed is shown now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) showRefreshProgress();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class's three-argument variant finishes building the menu.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }


   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // After the base class's delayed ad load, the content ad in this layout is loaded as well.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }


   @Override
   protected void onDestroy()
   {
      // Stop and null getting track info task
      if (trackInfoTask != null)
      {
         // Cancels a running info fetch so it does not post results into a destroyed activity.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      // Null track info pending
      pendingItem = null;

      // Null audio service
      audioService = null;

      super.onDestroy();
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;

      switch (item.getItemId())
      {
         // Always answers with a toast saying there is no current track.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The list position is saved before the playlist is rebuilt, so refreshList can scroll
            // back to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.share:
         {
            String nowPlayingText = "";
            
            // The service's now-playing text is used first, wrapped in listening_to unless it is
            // empty or equals no_track; a remote item's uri is then appended. Example: title
            // "Song" with uri U gives the listening_to text for "Song" followed by " U".
            if ((audioService != null) && (audioService.hasCurrentTrack()))
            {
               String trackTitle = audioService.getNowPlayingText();
               
               if ((trackTitle != null) && (trackTitle.length() > 0) &&
                     (!trackTitle.equals(getString(R.string.no_track))))
               {
                  nowPlayingText = getString(R.string.listening_to, trackTitle);
               }
               
               // Shareable only
               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && (currentItem.isRemote()))
               {
                  if (nowPlayingText.length() > 0) nowPlayingText += " ";
                  nowPlayingText += currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            // If no text was found, the app name fills listening_to.
            if (nowPlayingText.length() == 0)
            {
               String themeName = AppUtils.getAppName(this, themeColor);
               nowPlayingText = getString(R.string.listening_to, themeName);
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
            // Both shuffle items leave handled false, so the item is also passed to the base
            // class.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         default:
            handled = false;
            break;
      }

      if (handled)
      {
        return true;
      }

      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
      return false;
   }


   @Override
   protected void onPause()
   {
      super.onPause();

      // The scroll position and playback index are saved each time the activity leaves the
      // foreground.
      saveListPosition();
      retainingInstance = false;
   }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Each section (artist, album, year, Shoutcast, description) shows its heading, divider line
      // and text when its value is non-empty, and hides all three otherwise. The title always
      // shows, falling back to track_has_no_title.
      if (id == DIALOG_TRACK_INFO)
      {
         if ((showingTrackInfo) && (trackInfoView != null))
         {
            TextView trackInfoTextView;
            View trackInfoHeadingView;
            View trackInfoLineView;

            // Title
            trackInfoTextView =
               (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTextView != null)
            {
               if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  trackInfoTextView.setText(trackInfoTitle);
               else
                  trackInfoTextView.setText(getString(R.string.track_has_no_title));
            }

            // Artist
            trackInfoHeadingView =
               trackInfoView.findViewById(R.id.artist_heading);
            trackInfoLineView =
               trackInfoView.findViewById(R.id.artist_line);
            trackInfoTextView =
               (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.VISIBLE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.VISIBLE);
               if (trackInfoTextView != null)
               {
                  trackInfoTextView.setText(trackInfoArtist);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.GONE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.GONE);
               if (trackInfoTextView != null)
                  trackInfoTextView.setVisibility(View.GONE);
            }

            // Album
            trackInfoHeadingView =
               trackInfoView.findViewById(R.id.album_heading);
            trackInfoLineView =
               trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView =
               (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.VISIBLE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.VISIBLE);
               if (trackInfoTextView != null)
               {
                  trackInfoTextView.setText(trackInfoAlbum);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.GONE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.GONE);
               if (trackInfoTextView != null)
                  trackInfoTextView.setVisibility(View.GONE);
            }

            // Year
            trackInfoHeadingView =
               trackInfoView.findViewById(R.id.year_heading);
            trackInfoLineView =
               trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView =
               (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.VISIBLE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.VISIBLE);
               if (trackInfoTextView != null)
               {
                  trackInfoTextView.setText(trackInfoYear);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.GONE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.GONE);
               if (trackInfoTextView != null)
                  trackInfoTextView.setVisibility(View.GONE);
            }

            // Shoutcast
            trackInfoHeadingView =
               trackInfoView.findViewById(R.id.shoutcast_heading);
            trackInfoLineView =
               trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView =
               (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.VISIBLE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.VISIBLE);
               if (trackInfoTextView != null)
               {
                  trackInfoTextView.setText(trackInfoShoutcast);
                  trackInfoTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.GONE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.GONE);
               if (trackInfoTextView != null)
                  trackInfoTextView.setVisibility(View.GONE);
            }

            // Description
            trackInfoHeadingView =
               trackInfoView.findViewById(R.id.description_heading);
            trackInfoLineView =
               trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView =
               (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) &&
                (trackInfoDescription.length() > 0))
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.VISIBLE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.VISIBLE);
               if (trackInfoTextView != null)
               {
                  trackInfoTextView.setText(trackInfoDescription);
                  trackInfoTextView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView =
                     (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the dialog's layout; scrolling a view
                     // that has not been laid out yet has no content to move over.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (trackInfoHeadingView != null)
                  trackInfoHeadingView.setVisibility(View.GONE);
               if (trackInfoLineView != null)
                  trackInfoLineView.setVisibility(View.GONE);
               if (trackInfoTextView != null)
                  trackInfoTextView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // The field is copied to a local first, because later code sets pendingItem to null while
         // this method still needs the item.
         final AudioItem currentPendingItem = pendingItem;

         if (currentPendingItem != null)
         {
            // Live streams get Shoutcast metadata through a fetch of the stream uri, unless the
            // uri equals lastBadHtml; then empty info is shown at once without any network work.
            if (currentPendingItem.type.isLiveStream())
            {
               if (isDifferentBadHtml(currentPendingItem.uri))
               {
                  pendingItem = currentPendingItem;

                  ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio94790$15(this, currentPendingItem));
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[] { currentPendingItem.uri });
               }
               else
               {
                  showTrackInfo(currentPendingItem, ShoutcastInfo.empty());
               }
            }
            else
            {
               pendingItem = currentPendingItem;

               // The callback is created with this activity and the item.
               TrackInfoCallback listener = new Radio94790$16(this, currentPendingItem);

               // Asset items are read through a file descriptor opened from the APK assets. Remote
               // items are fetched by uri.
               if (currentPendingItem.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try
                  {
                     String uri = currentPendingItem.uri;
                     String folder = (playlist != null) ? playlist.folder : null;
                     // An asset path is the playlist folder and the uri joined by a slash.
                     // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                     // empty folder gives just "a.mp3".
                     String path = ((folder != null) && (!"".equals(folder))) ?
                                   folder + "/" + uri : uri;

                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                  }
                  catch (IOException e)
                  {
                     // On failure the state is cleared and the item's title and description are
                     // posted, so the progress dialog is removed after this preparation returns
                     // rather than during it.
                     e.printStackTrace();

                     trackInfoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Radio94790$17(this, currentPendingItem));
                     }
                  }
               }
               else
               {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[] { currentPendingItem.uri });
               }
            }
         }
         else
         {
            // With no pending item, for example when the fetch ended before recreation, the
            // progress dialog is posted for removal, with a toast that the track info could not be
            // got.
            if (handler != null)
            {
               handler.post(new Radio94790$18(this));
            }
         }
      }
   }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }


   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[],
                                          int[] grantResults)
   {
      // The request codes map to sound types 1, 2 and 4 for the track index stored when the
      // request began. A denied or empty result does nothing.
      switch (requestCode)
      {
         case PERMISSION_RINGTONE_SET:
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtoneOrSound(pendingTrackIndex, 1);
            }
            break;
         }

         case PERMISSION_NOTIFICATION_SOUND_SET:
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtoneOrSound(pendingTrackIndex, 2);
            }
            break;
         }

         case PERMISSION_ALARM_SOUND_SET:
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtoneOrSound(pendingTrackIndex, 4);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending request is cleared after every result, including results for other request
      // codes.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }


   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only an expandable playlist is refreshed on return. An expanded result is expanded again,
      // and a saved file is reloaded with the one-day max age; any other status leaves the
      // playlist alone.
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio94790_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
         }
      }
   }


   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }


   @Override
   protected void onResume()
   {
      super.onResume();
   }


   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Records that the activity is being recreated with its instance kept; onPause clears the
      // flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Save currently getting track info
      if (pendingItem != null)
      {
         savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
      }

      // Save "bad html" from track info
      savedInstanceState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);

      // Save showing track info dialog flag
      savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

      // Track info dialog fields
      if ((showingTrackInfo) && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
      savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      // Save progress flag
      savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY,
                                    startProgressWhenReady);

      // Save refresh menu item flag
      savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);

      // Save playlist expandable flag
      savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      // Save status text
      savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
   }


   @Override
   protected void onStart()
   {
      super.onStart();

      // Player type is read from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to audio service
      if ((!serviceBound) && (!serviceBinding))
      {
         serviceBinding = true;
         Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this,
                                    AudioService.class);
         intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register for local broadcasts
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.pridetia.germanyradio.broadcast.STATE_CHANGED");
         filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
         filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
         filter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
         // Local broadcasts match only when every category of the intent is in the filter, so
         // DEFAULT is added to accept intents that carry that category.
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      // Register playlist manager receiver
      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Refreshes the controls straight away when a service reference is still held from before;
      // otherwise onServiceConnected does it.
      refreshPlaybackUi();
   }


   @Override
   protected void onStop()
   {
      super.onStop();

      // Save playlist
      if ((playlistExpandable) && (!Radio94790_PlaylistManager.isSavingOrExpanding(this)))
      {
         savePlaylist();
      }

      // Stop cache task
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from audio service
      if (serviceBound || serviceBinding)
      {
         // Unbinds whether the connection finished or is still pending, since both flags were set
         // by a bindService call.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Unregister receivers
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Null members
      trackTitleView = null;
      seekBar = null;

      // Stop refresh progress
      hideRefreshProgress();
   }


   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) 
   {
      // -1 means the swatch has no color, and then the panel background is left alone. Text and
      // icon colors are reapplied in every case.
      if (swatchRgb != -1)
      {
         toolbarColor = swatchRgb;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColor(swatchTitleTextColor);
   }


   @Override
   protected void onUserLeaveHint()
   {
   }


   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
   
   
   //
   // Private methods
   //

   private SharedPreferences getPrefs()
   {
      // Holds PLAYLIST_MODE and REPEAT_MODE. This file is separate from the getPreferences file
      // that stores the list position.
      return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
   }


   private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
   {
      // The mode is set on both the activity's playlist and the service's playlist, which may be
      // the same object, then saved by enum name. commit writes synchronously.
      if (playlist != null) playlist.shuffleMode = mode;

      Playlist servicePlaylist = null;
      if (audioService != null) servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
      }

      // Save in preferences
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((toast != null) && (toast.length() > 0)) showToast(toast);
   }


   private void setRepeatMode(Playlist.RepeatMode mode, String toast)
   {
      // Service
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;

      // Save in preferences
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((toast != null) && (toast.length() > 0)) showToast(toast);
   }


   private void showToast(String text)
   {
      if ((text != null) && (text.length() > 0))
      {
         // One Toast is reused, so fast repeated toggles replace its text instead of queuing
         // several toasts.
         if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }


   private Playlist.ShuffleMode getPlaylistOrder()
   {
      // Order of precedence: the saved preference, then this playlist's mode, then the service's,
      // then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
      SharedPreferences prefs = getPrefs();
      String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

      if (result == null)
      {
         if (playlist != null) return playlist.shuffleMode;
         if (audioService != null) return audioService.getShuffleMode();
         result = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return result;
   }


   private static Playlist.RepeatMode getRepeatOrder()
   {
      // Always OFF, so a loaded or expanded playlist starts with repeat off whatever was saved.
      return Playlist.RepeatMode.OFF;
   }


   private void applyThemeColor(int swatchTitleTextColor)
   {
      // -1 asks for the toolbar theme's text color; that color is used only if the theme attribute
      // resolves. Otherwise the swatch's title color is used directly.
      if (swatchTitleTextColor == -1)
      {
         int themeAttributeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (themeAttributeResId != 0)
         {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeAttributeResId));
         }
      }
      else
      {
         toolbarTextColor = swatchTitleTextColor;
      }

      // The secondary color defaults to the text color and is derived from the theme style when
      // the attribute resolves.
      toolbarSecondaryColor = toolbarTextColor;
      int themeAttributeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeAttributeResId != 0)
      {
         toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this,
                                                              themeAttributeResId),
                                                              toolbarTextColor);
      }

      // Player buttons
      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null)
      {
         // SRC_IN keeps each icon's shape and replaces its color with the toolbar text color.
         playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null)
      {
         pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleText = (TextView) findViewById(R.id.track_title);
      if (trackTitleText != null)
      {
         trackTitleText.setTextColor(toolbarTextColor);
      }

      TextView timeText = (TextView) findViewById(R.id.time_current);
      if (timeText != null)
      {
         timeText.setTextColor(toolbarTextColor);
      }

      ImageView stopIcon = (ImageView) findViewById(R.id.stop);
      if (stopIcon != null)
      {
         stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
   }


   private void playTrack(int position)
   {
      // Set current track index in playlist
      if (playlist != null) playlist.setCurrentIndex(position);

      // The item comes from the adapter, not the playlist. Without an adapter item or a service,
      // only the playlist index changes.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

      if ((audioItem != null) && (audioService != null))
      {
         // Set playlist in audio service
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoResume(false);

         // Start playing
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
         intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the view reference makes refreshPlaybackUi rewrite the title, and
         // setTrackTitleText then finds the view again.
         trackTitleView = null;
         // Without a live binding the same play intent is used to bind, and the UI refresh waits
         // for onServiceConnected.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }


   private boolean isCurrentPlaylistPlaying()
   {
      // True whenever the service holds a playlist that isSamePlaylist with this one, whether it
      // is playing, paused or stopped.
      return (audioService != null) && (playlist != null) &&
             (playlist.isSamePlaylist(audioService.getPlaylist()));
   }


   private void expandPlaylist()
   {
      Intent intent = new Intent("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Radio94790_PlaylistManager.class);

      // The manager is given a playlist with no tracks plus the four resource array ids, and
      // rebuilds the tracks itself. SAVE_AFTER_EXPANDING makes it write the file afterwards, and
      // the result comes back as PLAYLIST_EXPANDED.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio94790/radio_playlist_464467_504518_94790";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistOrder();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio94790_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Radio94790_track_files);
      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Radio94790_track_titles);
      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Radio94790_track_descriptions);
      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Radio94790_track_types);

      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshProgress();
   }


   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved, and -1 (no such row) is saved as 0. The
         // playlist's playback state name and current index are saved with it.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) listIndex = 0;

         // getPreferences(MODE_PRIVATE) is a private file named after this activity class.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }


   private void refreshList()
   {
      if (recyclerView != null)
      {
         // The adapter is created once; later calls give the existing adapter the new playlist
         // instead, which keeps the view's adapter.
         if (recyclerView.getAdapter() == null)
         {
            PlaylistAdapter adapter =
               new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94790);
            recyclerView.setAdapter(adapter);
         }
         else
         {
            PlaylistAdapter audioAdapter =
               (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null)
               audioAdapter.setPlaylist(playlist);
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // Scrolls back to the row saved by saveListPosition, or to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
         }

         // Auto-play here mirrors onServiceConnected and needs both a playlist and a bound
         // service, so whichever of the two runs second performs it.
         if ((playlist != null) && (audioService != null))
         {
            if (autoPlayTrack >= 0)
            {
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               // Autoplay happens only when the service is stopped, or is paused on another
               // playlist. The flags are cleared either way, so it is tried once.
               if (audioService.isStopped() || ((audioService.isPaused()) && (!playlistPlaying)))
               {
                  playTrack(autoPlayTrack);
               }

               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || ((audioService.isPaused()) && (!playlistPlaying)))
               {
                  playTrack(0);
               }

               autoPlayPending = false;
            }
         }
      }
   }


   private void showRefreshProgress()
   {
      // Before the options menu exists the request is stored in startProgressWhenReady, and
      // onCreateOptionsMenu replays it.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }


   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Clearing the flag also cancels any progress request that has not been shown yet.
      startProgressWhenReady = false;
   }


   private void refreshPlaybackUi()
   {
      // Set title and progress text
      if ((audioService != null) && (isCurrentPlaylistPlaying()))
      {
         if (audioService.hasCurrentTrack())
         {
            // Set current track title
            if (trackTitleView == null) 
            {
               setTrackTitleText(audioService.getNowPlayingText());
            }

            // Set initial playback position
            int currentPosition = audioService.getPosition();
            setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

            // Start progress handler
            if ((audioService.isPlaying()) && (timeCurrentView != null))
            {
               // Starts the once-a-second updater; progressUpdater keeps rescheduling itself while
               // playing.
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }

         // Set buttons
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }


   private void savePlaylist()
   {
      Intent intent = new Intent("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.SAVE", null, this,
                                 Radio94790_PlaylistManager.class);

      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // The playlist is handed over through a static setter before the SAVE intent, because the
      // intent carries only the file name.
      Radio94790_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }


   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.LOAD", null, this,
                                 Radio94790_PlaylistManager.class);
      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // The manager compares the file's age with maxAgeMillis and answers with PLAYLIST_LOADED or
      // PLAYLIST_NOT_LOADED.
      intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }


   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Moves the service onto a newly loaded or expanded playlist while keeping its current
      // track. If the service's playlist matches the activity's playlist, the new one is handed
      // over with only the playback state copied. If it matches neither, the service is left
      // untouched.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // Playlist's static setup is run before matches is called.
            Playlist.ensureInitialized();
            if (!servicePlaylist.matches((Object) playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // Carry the service's current track over to the new playlist
               int currentIndex = servicePlaylist.getCurrentIndex();
               // The service's index is kept when its item is still the service's current item.
               // Otherwise the current item is searched for in the new playlist by item and then
               // by uri. Example: index 3 now holds another track and the current one is found at
               // 5, so 5 is used; not found gives -1, which is not applied.
               if ((currentIndex == -1) ||
                   (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }

               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The service's playback state is copied onto the new playlist so the list can show
            // it.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }


   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      // With no TelephonyManager the device counts as able to place calls; only a phone type of
      // NONE gives false.
      return (tm == null) ||
             (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }


   private boolean canWriteSettings()
   {
      // Before API 23 writing system settings needs no runtime grant, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }


   private String buildNowPlayingText(AudioItem item)
   {
      String nowPlayingText = "";
      if (item != null)
      {
         if ((item.title != null) && (item.title.length() > 0))
         {
            String trackTitle = item.title;
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean gotAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
            boolean gotArtist = (trackArtist != null) && (trackArtist.length() > 0);
            boolean gotYear = (trackYear != null) && (trackYear.length() > 0);

            // Album, artist and year are added in brackets, joined by commas. Example: title
            // "Song", artist "Band", year "1999" with no album give "Song (Band, 1999)". Title
            // only gives "Song".
            if ((gotAlbum) || (gotArtist) || (gotYear))
            {
               trackTitle += " (";
               if (gotAlbum) trackTitle += trackAlbum;
               if (gotArtist)
               {
                  if (gotAlbum) trackTitle += ", ";
                  trackTitle += trackArtist;
               }
               if (gotYear)
               {
                  if ((gotAlbum) || (gotArtist)) trackTitle += ", ";
                  trackTitle += trackYear;
               }
               trackTitle += ")";
            }

            nowPlayingText = trackTitle;

            // Shareable only
            if (item.isRemote())
            {
               if (nowPlayingText.length() > 0) nowPlayingText += " ";
               nowPlayingText += item.uri;
            }
         }
         else
         {
            // Without a title the uri alone is used, if there is one.
            String trackUri = item.uri;
            if ((trackUri != null) && (trackUri.length() > 0))
            {
               nowPlayingText = item.uri;
            }
         }
      }

      // Non-empty text is wrapped in listening_to; empty text is returned as is.
      if (nowPlayingText.length() == 0) return nowPlayingText;
      return getString(R.string.listening_to, nowPlayingText);
   }


   private boolean isDifferentBadHtml(String html)
   {
      // A null value counts as not different, which sends a live stream straight to empty info.
      return (html != null) && (!html.equals(lastBadHtml));
   }


   private boolean fileExists(String path)
   {
      // false without a bound cache service or with an empty path; otherwise the cache service
      // turns the name into a file path that is checked on storage.
      return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
             (new File(audioCacheService.getFilePath(path)).exists());
   }


   void showTrackInfo(final AudioItem info,
                              final ShoutcastInfo shoutcastInfo)
   {
      // The task and pending item are cleared at once. The dialog work is posted to the
      // main-thread handler.
      trackInfoTask = null;
      pendingItem = null;

      if (handler != null) handler.post(new Runnable()
      {
         @Override
         public final void run()
         {
            // The progress dialog is removed before the result dialog is shown.
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Transfer parsed values
            if ((shoutcastInfo == null) ||
                (shoutcastInfo == ShoutcastInfo.empty()))
            {
               trackInfoTitle = info.title;
               trackInfoShoutcast = "";
            }
            else
            {
               String lineSeparator =
                  System.getProperty("line.separator");
               // When Shoutcast reports a song, it goes below the station title after two line
               // breaks. Status reads online for any non-zero value, followed by current and
               // unique listeners, peak, maximum and bitrate, one per line.
               trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                                (info.title + lineSeparator + lineSeparator +
                                 shoutcastInfo.getSongTitle()) :
                                info.title;
               trackInfoShoutcast =
                  getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                  getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)) +
                  lineSeparator +
                  getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator +
                  getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator +
                  getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
            }
            // Artist, album and year are blanked so onPrepareDialog hides those sections; only
            // title, Shoutcast and description can show.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = info.description;
            trackInfoScrollY = 0;

            // Show track info
            showingTrackInfo = true;
            // The flag is set before showDialog, because onPrepareDialog fills the sections only
            // while it is true.
            showDialog(DIALOG_TRACK_INFO);

            isDifferentBadHtml(info.uri);
         }
      });
   }


   private void requestSetSound(int requestCode, int trackIndex)
   {
      // The request is stored so the permission result or the settings screen can resume it.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      boolean needPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                     PackageManager.PERMISSION_GRANTED);
      if (needPermission)
      {
         // When a rationale is needed, a confirm dialog asks first; OK requests the permission
         // with the stored code, and Cancel or a dismissal drops the request. Otherwise the system
         // prompt opens directly. Either way the result arrives in onRequestPermissionsResult.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener positiveHandler =
               new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio94790.this,
                                                          new String[]
                                                             { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                          pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelHandler =
               new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, positiveHandler, cancelHandler);
            return;
         }

         ActivityCompat.requestPermissions(this,
                                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                           requestCode);
         return;
      }

      // With permission already granted, the code maps to sound type 1, 2 or 4 and the request is
      // cleared.
      switch (requestCode)
      {
         case PERMISSION_RINGTONE_SET:
            setAsRingtoneOrSound(trackIndex, 1);
            break;
         case PERMISSION_NOTIFICATION_SOUND_SET:
            setAsRingtoneOrSound(trackIndex, 2);
            break;
         case PERMISSION_ALARM_SOUND_SET:
            setAsRingtoneOrSound(trackIndex, 4);
            break;
         default:
            break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }


   private void requestWriteSettings(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // OK opens the system write-settings screen for this app, and its result comes back to
      // onActivityResult as REQUEST_SYSTEM_SETTING. Cancel, another button or a dismissal drops
      // the request.
      DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTING);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

      DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, positiveHandler, cancelHandler);
   }


   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener positiveHandler,
                                  DialogInterface.OnCancelListener cancelHandler)
   {
      // One click listener is used for both buttons and tells them apart by the which argument.
      new AlertDialog.Builder(this).setMessage(message)
                                   .setPositiveButton(android.R.string.ok, positiveHandler)
                                   .setNegativeButton(android.R.string.cancel, positiveHandler)
                                   .setOnCancelListener(cancelHandler).create().show();
   }


   private void updatePlayPauseButtons(boolean visible)
   {
      // The pause button shows only when the caller says playing and the service holds this
      // playlist. Example: the service playing another playlist leaves play visible.
      boolean playPauseVisible = visible && isCurrentPlaylistPlaying();

      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (playPauseVisible)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) pauseButton =  (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playPauseVisible)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }


   private void setAsRingtoneOrSound(int trackIndex, int type)
   {
      // "mounted" is the MEDIA_MOUNTED state; without external storage the user gets a toast
      // naming the sound type.
      if ("mounted".equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                                                 playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
               // Live streams cannot become sounds, and a ringtone (type 1) also needs a device
               // that can place calls.
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               if ((!hasTelephony()) && (type == 1))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // SetRingtoneService receives the item, the playlist folder and the type; its
               // result is broadcast to SetRingtoneReceiver.
               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
               ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", type);
               startService(ringtoneIntent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }


   private void setCurrentTimeText(String text)
   {
      if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) timeCurrentView.setText(text);
   }


   private void setTrackTitleText(String text)
   {
      // statusText is kept even when the view is missing, so it is still saved and restored.
      statusText = text;
      if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null) trackTitleView.setText(text);      
   }


   private String getSoundTypeName(int type)
   {
      switch (type)
      {
         case 1:
            return getString(R.string.ringtone);
         case 2:
            return getString(R.string.notification_sound);
         case 4:
            return getString(R.string.alarm_sound);
         default:
            // Only 1, 2 and 4 are valid; the callers in this class pass only those.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }


   //
   // Private static methods
   //

   private static String getEventName()
   {
      // Returns "radio_event"; the callers do not use the result.
      return "Radio".toLowerCase() + "_event";
   }


   //
   // Receivers and tasks
   //

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts are ignored unless the service holds this playlist, so another activity's
         // playback does not change these controls.
         if (!isCurrentPlaylistPlaying()) return;

         if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
            intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
            // The state travels as an enum name; valueOf throws on a null or unknown name.
            AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

            switch (playerState)
            {
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }

                  // Preparing already shows the pause button, stops the blinking and resets
                  // progress to 0:00.
                  updatePlayPauseButtons(true);

                  if ((blinker != null) && (timeCurrentView != null))
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  } 

                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

                  break;
               }
               case Stopped:
               {
                  // The seek bar is found again here, since onStop set it to null.
                  if (seekBar == null) seekBar =
                     (SeekBar) findViewById(R.id.seekbar);

                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  if ((blinker != null) && (timeCurrentView != null))
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  // After a stop the title is blanked, unless it already reads no_track.
                  if ((statusText != null) &&
                      (!statusText.equals(Radio94790.this.getString(R.string.no_track))))
                  {
                     setTrackTitleText("");
                  }

                  break;
               }
               case Playing:
               {
                  // Playing refreshes the controls from the service, which also restarts the
                  // progress updater.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);

                  if ((blinker != null) && (timeCurrentView != null))
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);

                  if (blinker != null) blinker.start();

                  break;
               }
               default:
                  break;
            }

            // Every state change redraws the list so row icons follow playback.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing position extra counts as 0.
               int currentPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0); 
               seekBar.setProgress(currentPosition);

               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
               int currentPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
         }
         else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String trackName;
            trackName = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
            if ((trackName != null) && (trackName.length() != 0))
            {
               // A new title that arrives while the service is stopped is shown blank, unless the
               // status already reads no_track. An empty or missing title becomes no_track.
               if ((audioService != null) &&
                   (audioService.getState() == AudioService.PlaybackState.Stopped))
               {
                  if ((statusText != null) &&
                      (!statusText.equals(Radio94790.this.getString(R.string.no_track))))
                  {
                     trackName = "";
                  }
               }
            }
            else
            {
               trackName = Radio94790.this.getString(R.string.no_track);
            }

            setTrackTitleText(trackName);
         }
         else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
            // The service's error message replaces the track title.
            if (errorMessage != null) setTrackTitleText(errorMessage);
         }
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Both ringtone actions are recognized and neither changes the UI.
         if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Cache broadcasts need no handling here
      }
   }


   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;

         String action = intent.getAction();

         if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean samePlaylist;

            // Whether the service is playing this activity's playlist
            samePlaylist = (audioService != null) &&
                           ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

            // Apply saved playlist modes to managed playlist, and copy to activity playlist
            repeatMode = getRepeatOrder();
            // Repeat is reset to OFF and shuffle is taken from preferences before the loaded
            // playlist becomes the activity's playlist.
            shuffleMode = getPlaylistOrder();
            Playlist managedPlaylist = Radio94790_PlaylistManager.getCurrentPlaylist();
            if (managedPlaylist != null)
            {
               playlist = managedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service is moved onto the new playlist keeping its current track, then the
               // list is rebuilt. The playlist is saved again, which also sends the manager a SAVE
               // request.
               syncServicePlaylist(playlist);

               // Refresh list
               refreshList();

               // Re-save playlist
               savePlaylist();

               // Copy to service
               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Update ui
               refreshPlaybackUi();

               // Resumes the blinking for a paused service, as onServiceConnected does.
               if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                   (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (blinker != null) blinker.start();
               }
            }
         }
         else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file, so the playlist is rebuilt from the resources.
            expandPlaylist();
         }
         else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean samePlaylist;

            // Whether the service is playing this activity's playlist
            samePlaylist = (audioService != null) &&
                           ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

            // Apply saved playlist modes to managed playlist, and copy to activity playlist
            repeatMode = getRepeatOrder();
            shuffleMode = getPlaylistOrder();
            // Same update as on load, but without saving again, since expandPlaylist asked the
            // manager to save after expanding.
            Playlist managedPlaylist = Radio94790_PlaylistManager.getCurrentPlaylist();
            if (managedPlaylist != null)
            {
               playlist = managedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // Refresh list
               refreshList();

               // Copy to service
               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Progress is hidden even when the manager returned no playlist.
            hideRefreshProgress();
         }
         else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.ERROR".equals(action))
         {
            PlaylistStatus status;

            String statusString = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");

            if (statusString != null)
            {
               // Only an expansion error hides the progress indicator; load and save errors are
               // ignored. valueOf throws on an unknown status name.
               status = PlaylistStatus.valueOf(statusString);

               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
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


   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; doInBackground reads the activity's playlist and services
       * through it from a background thread.
       */
      Radio94790 radio;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = radio.playlist;
         boolean changed = false;

         if ((currentPlaylist != null) && (radio.audioCacheService != null))
         {
            // A cached flag holds only while caching is enabled and the file exists. A DOWNLOADED
            // item becomes cached when its file exists, and goes back to NONE otherwise.
            boolean cacheSyncActive =
               CacheSettings.isCacheEnabled();
            boolean cacheDownloadQueueEnabled =
               CacheSettings.isAutoDownloadEnabled();

            if (radio.audioService != null)
            {
               boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
               // When the service holds another playlist, an empty item is compared instead, so no
               // track counts as current.
               AudioItem currentItem =
                  playlistPlaying ? radio.audioService.getCurrentItem() :
                                         AudioItem.empty();
               int trackCount = radio.playlist.size();

               for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
               {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean currentTrack = item.isSameAs(currentItem);

                     // Sync cache state with the files on storage
                     if (radio.audioCacheService.isTracked(uri))
                     {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if (cacheItem.cached)
                        {
                           if (!((cacheSyncActive) && (radio.fileExists(cacheItem.fileName))))
                           {
                              radio.audioCacheService.setInCache(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if ((cacheSyncActive) && (radio.fileExists(cacheItem.fileName)))
                           {
                              radio.audioCacheService.setInCache(uri, true);
                           }
                           else
                           {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // Start queued downloads if the queue is active
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a queued item starts downloading if it can be
                        // downloaded and is not a live stream. Otherwise a track left in PLAYING
                        // or STREAMING that is no longer current is set to STOPPED.
                        if ((cacheDownloadQueueEnabled) && (state == CacheItem.CacheState.QUEUED))
                        {
                           if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                           {
                              radio.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) ||
                                  (state == CacheItem.CacheState.STREAMING)) &&
                                 ((!playlistPlaying) || (!currentTrack)))
                        {
                           radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // Sync playing cache item to audio service
                     if ((playlistPlaying) && (currentTrack))
                     {
                        if (radio.audioService.isPlaying())
                        {
                           if (radio.audioService.isStreaming())
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           else
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           changed = true;
                        }
                        else if (radio.audioService.isPaused())
                        {
                           radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               int trackCount = radio.playlist.size();

               // Without a service only the stored files are checked. continue skips items already
               // in line, so changed is set only for items that were corrected. Example: cached
               // but caching disabled gives setInCache false and changed true.
               for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
               {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;

                     // Sync cache state with the files on storage
                     if (radio.audioCacheService.isTracked(uri))
                     {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if (cacheItem.cached)
                        {
                           if ((cacheSyncActive) && (radio.fileExists(cacheItem.fileName)))
                           {
                              continue;
                           }
                           radio.audioCacheService.setInCache(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if ((cacheSyncActive) && (radio.fileExists(cacheItem.fileName)))
                           {
                              radio.audioCacheService.setInCache(uri, true);
                           }
                           else
                           {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         // Reports whether any cache entry changed, so the list is redrawn only when needed.
         return new Boolean(changed);
      }


      @Override
      protected final void onCancelled() { }


      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changedValue = (Boolean)result;

         // The list is redrawn only for a run that was not cancelled, did change something, and
         // still has its recycler view.
         if ((!isCancelled()) && (changedValue) && (radio.recyclerView != null))
         {
            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }
}
