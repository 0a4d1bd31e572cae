/*
 * Shows a station list in a RecyclerView, drives a bound AudioService through intents for play,
 * pause, stop, previous and next, and mirrors its state in a control bar with title, time and
 * play/pause buttons. The list is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, requested from Radio94785_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new adapter list and a service sync. The service binding
 * and the three broadcast receivers are set up in onStart and torn down in onStop, and
 * AudioServiceReceiver acts only while the service plays this activity's list. Context menu
 * actions share a track, look up its info in background tasks behind two managed dialogs, hand
 * downloads to AudioCacheService, or set the track as a ringtone after the write-settings and
 * storage permission steps. Track-info text, status text and refresh-progress flags survive
 * recreation through the saved instance state bundle.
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
 * Radio station list with playback controls, track info and ringtone/share actions.
 */
public class Radio94785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean showControls = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Read by isNewTrackHtml: a live stream whose uri equals this value skips the Shoutcast lookup
     * and shows empty Shoutcast info. It is written to the bundle under LAST_BAD_HTML and read
     * back in onCreate.
     */
    volatile String lastErrorHtml;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO
     * is the progress dialog shown while a lookup runs, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a pending or
     * visible track-info dialog can be rebuilt after recreation.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys for the control-bar title and the refresh-action flags, which must outlive
     * recreation because the options menu is rebuilt from them.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_IS_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_CAN_BE_EXPANDED = "PlaylistIsExpandable";

    /**
     * Bundle keys for the contents of the track-info dialog and its scroll offset; onPrepareDialog
     * refills the dialog from the restored strings.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Request types
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each request type is also the runtime-permission request code and the value kept in
     * pendingRequestType, so onRequestPermissionsResult and onActivityResult can resume the same
     * action.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM      = 3;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * In a context item the group id picks the action in onContextItemSelected, and the item id
     * carries the track position.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_AFTER_SAVE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * -1 means not resolved yet; onCreate fetches it once from AppUtils.getAccentColor, and it is
     * passed to AppUtils.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Vertical scroll of the track-info dialog's description. It is read from the view on save,
     * restored by a post in onPrepareDialog, and reset to 0 for each fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Starting color until applyToolbarTheme replaces it, which happens only when a toolbar theme
     * resolves or an accent other than -1 is passed.
     */
    private int textColor = -536870913;
    private int dimTextColor = -536870913;
    /**
     * Whether the options menu keeps its refresh item; set only when the playlist can be expanded
     * by the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu then starts the progress and clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onStop saves the playlist and whether onRestart syncs with the manager's
     * stored status.
     */
    private boolean playlistCanBeExpanded;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // Behavior.
    private boolean ringtoneEnabled = false;
    /**
     * These flags control both which items onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on a chosen item, so a disabled action does nothing even if its
     * group id arrives.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with the share icon; when
     * false, it removes the item.
     */
    private boolean shareVisible = true;

    // State variables.
    boolean showingTrackInfo;
    /**
     * Text shown by the track-info dialog. setTrackInfo fills these strings, onPrepareDialog reads
     * them, and any empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up, or null when no lookup is pending. It is saved as a
     * parcelable so a restored progress dialog can start the lookup again in onPrepareDialog.
     */
    AudioItem trackItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * True only on a first creation that did not come from the notification. It makes the first
     * service connection or adapter setup play track 0, once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, or -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    // Runtime variables.

    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the list's scroll position under "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item is removed;
     * startRefreshProgress falls back to a deferred flag in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * List shown by the adapter. It is replaced by lists loaded or expanded by the manager, and by
     * the service's own object when onServiceConnected finds it is the same playlist.
     */
    private Playlist playlist;
    private CacheLoadTask cacheObserver;

    /**
     * Local broadcasts only; the receivers below are registered in onStart and unregistered in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most playback actions return early while
     * it is null, before the binding completes.
     */
    private AudioService audioService;
    /**
     * Looked up lazily in the Stopped branch and cleared in onStop, so the view is looked up again
     * after each restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Cached by onCreate and updatePlayPauseButtons; at most one of play and pause is visible,
     * depending on the playing state.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Pending permission request
    private int pendingRequestType = -1;
    /**
     * Both stay -1 while no ringtone action waits. They are set before any permission step and
     * reset when it finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Builds share text for an item: the title, then album, artist and year in brackets, each only
     * if non-empty. Title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; a year
     * alone gives "Song (1999)". Remote items get their URL appended after a space. Without a
     * title the URL alone is used. Non-empty text is wrapped in R.string.listening_to; with neither
     * title nor URL an empty string is returned, so callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String desc = item.title;
            if (desc != null && desc.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String text = desc + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (!hasArtist)
                    {
                        // Album and artist are both empty here, and the outer test held, so the
                        // year is non-empty and becomes the only bracketed value.
                        if (hasYear)
                            text += year;
                    }
                    else
                    {
                        // Artist without album: "Song (Band)", or "Song (Band, 1999)" with a year.
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    desc = text + ")";
                }
                // desc is non-empty at this point because the title was, so remote items always
                // get a space before the URL.
                if (item.isRemote())
                    result = (desc.length() > 0 ? desc + " " : desc) + item.uri;
                else
                    result = desc;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    result = item.uri;
            }
        }

        // An empty result is returned unwrapped so callers can test length() and substitute the
        // app name.
        if (result.length() == 0)
            return result;
        return getString(R.string.listening_to, result);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are dropped before playTrack changes the current index.
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty, with no header.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is
        // shown.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The position is stored as the item id so onContextItemSelected gets it back from
            // getItemId.
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone item appears only on devices with a phone radio.
        if (ringtoneEnabled && hasTelephony())
            menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio94785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getEventPrefix()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }

        return true;
    }

    private boolean canWriteSettings()
    {
        // Below API 23, writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Sets the track as ringtone, notification or alarm sound once storage permission is available.
     */
    private void requestSetRingtone(int requestType, int trackIndex)
    {
        // Stored first so that the rationale dialog, onRequestPermissionsResult and the cancel
        // paths all see the same pending action.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog appears only when the system says a rationale should be
            // shown. OK requests the permission, and Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending request type, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Radio94785.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The action resumes in onRequestPermissionsResult, which uses pendingTrackIndex, so
            // the pending fields must stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Permission is already granted, so the sound is set right away.
        switch (requestType)
        {
            case REQUEST_SET_RINGTONE:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The action is done, so nothing is left pending.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94785_activity_title);

        // The control bar is inflated from radio_controls into the stub. View.NO_ID leaves the
        // inflated root with whatever id that layout gives it, and a failed inflate hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is cached once and routed to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up the recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView itself, so layout can skip
        // measuring it on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // True when the dialog was showing or a lookup was pending at save time; it makes the
        // playlist load below pass a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // Restoring trackItem lets onPrepareDialog restart the lookup when the system re-shows
            // the managed progress dialog.
            trackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the saved title before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_IS_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistCanBeExpanded = savedInstanceState.getBoolean(PLAYLIST_CAN_BE_EXPANDED);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Auto-play is armed only on a first launch that did not come from the notification, so
        // rotating the screen or returning from the notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the activity decides how to get a list; otherwise it waits for
        // the manager's broadcasts.
        if (!Radio94785_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistCanBeExpanded = Playlist.isExpandable(this, R.array.Radio94785_track_types, R.array.Radio94785_track_files);
            if (playlistCanBeExpanded)
            {
                // An expandable playlist is loaded from the saved file through the manager and
                // keeps the refresh action.
                needRefreshAction = true;
                // A saved list up to one day old is accepted; if the manager reports it as not
                // loaded, PlaylistManagerReceiver calls expandPlaylist.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Not refreshable, so it's just static content.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static lists are built directly from the four resource arrays on the main
                // thread, with shuffle from preferences and repeat off.
                expander.path = "Radio94785/radio_playlist_464467_504518_94785";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio94785_track_files,
                        R.array.Radio94785_track_titles, R.array.Radio94785_track_descriptions, R.array.Radio94785_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // The service is not bound yet here, because binding starts in onStart, so any
                // auto-play is left to onServiceConnected.
                setupRecyclerAdapter();
            }
        }
        else
        {
            // Playlist is loading or expanding by service object.
            if (savedInstanceState == null)
            {
                // On a fresh start the flags are computed here; after recreation they came from
                // the bundle.
                playlistCanBeExpanded = Playlist.isExpandable(this, R.array.Radio94785_track_types, R.array.Radio94785_track_files);
                needRefreshAction = playlistCanBeExpanded;
            }
            // Shows refresh progress, or defers it until the menu item exists.
            if (Radio94785_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored in currentRotation.
        if (display != null)
            currentRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private int currentRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // -1 means no primary color was found, so the control bar keeps its background.
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(accent);
    }

    private void applyToolbarTheme(int accent)
    {
        // With -1 the text color comes from the toolbar_theme style, and stays unchanged if that
        // attribute does not resolve; any other value is used as the text color directly.
        if (accent == -1)
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accent = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                textColor = accent;
            }
        }
        else
            textColor = accent;

        // Starts as the text color and becomes the theme's secondary color when a toolbar theme
        // resolves.
        dimTextColor = textColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0)
            dimTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), textColor);

        // Tints the play, pause and stop icons and colors the title and time text, so the control
        // bar matches the toolbar.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(textColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(textColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the inflated menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept and cached only when needed, and any progress requested before
        // the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer restores the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress while a lookup runs. Cancelling it stops the task, forgets
            // the item and removes the managed dialog, so the next showDialog builds a new one.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface myDialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any lookup so it does not outlive the activity. onSaveInstanceState has already
        // run by this point, so the bundle still holds trackItem for recreation.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean performedAction = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.refresh:
            {
                // Saves the list position and current track before expanding, so
                // setupRecyclerAdapter can scroll back to "listIndex" when the new list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                performedAction = true;
                break;
            }

            // Repeat mode.

            case R.id.repeat_mode_all:
            {
                // Repeat changes need a playlist; without one the item goes to
                // super.onOptionsItemSelected.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performedAction = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performedAction = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performedAction = true;
                }
                break;
            }

            // Shuffle mode.

            case R.id.shuffle_mode_on:
            {
                // Shuffle cases leave performedAction false, so after changing the mode the item
                // is also passed to super.onOptionsItemSelected.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Other.

            case R.id.goto_current_track:
            {
                // Always shows the no-current-track toast.
                performedAction = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                performedAction = true;
                // Stopping goes through the service's own stop action intent and needs a bound
                // service.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }

            case R.id.share:
            {
                performedAction = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

                // An empty result falls back to the app name, so the shared text is never empty.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
        }

        if (!performedAction)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is not a track position, so such items go to the parent handler.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_TRACK_INFO:
            {
                // Only sets trackItem and shows the progress dialog; onPrepareDialog starts the
                // actual lookup.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        trackItem = item2;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }

            case MENU_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    // On API 23+ without WRITE_SETTINGS the user is sent to the system screen
                    // first, and the action resumes in onActivityResult; otherwise the
                    // storage-permission step runs at once.
                    if (canWriteSettings())
                        requestSetRingtone(REQUEST_SET_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    return true;
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(REQUEST_SET_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    return true;
                }
                break;

            case MENU_SET_ALARM:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(REQUEST_SET_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    return true;
                }
                break;

            case MENU_SHARE:
                if (shareEnabled)
                {
                    // Any failure shows a toast and falls to break, which still reports the item
                    // as handled.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            String nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null)
                    break;
                AudioItem item1 = playlist.getItem(position);
                // Live streams and items that are not downloadable cannot be cached.
                if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream())
                    break;
                // Fresh request codes keep an earlier PendingIntent with flags 0 from being
                // returned with its old extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item1.title;
                // The PLAY intent carries the track position, the playlist id and the manager
                // prefix, and it is wrapped in a PendingIntent that the cache service fires after
                // the download, with the title when there is one.
                Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio94785_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                // A nested PendingIntent lets the service reload the saved playlist file if it
                // needs the list.
                Intent loadIntent = Radio94785_PlaylistManager.createLoadIntent(this, "Radio94785_playlist.json");
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoPlayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With a bound cache service the download is started directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts the service.
                if (audioCacheService != null)
                    audioCacheService.download(item1.uri, false, true, autoPlayIntent);
                else
                {
                    Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item1.uri);
                    intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                    intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }

            case MENU_DOWNLOAD:
            {
                if (playlist == null)
                    break;
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream())
                    break;
                // Same split as above: a direct call on the bound service, or a DOWNLOAD intent
                // with AUTOPLAY false.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(item1.uri);
                    return true;
                }
                Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item1.uri);
                intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }

            case MENU_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null)
                    break;
                audioCacheService.cancelDownload(item1.uri);
                return true;
            }

            case MENU_PLAY:
            case MENU_PLAY_AFTER_SAVE:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; auto-resume is switched off first.
            case MENU_PAUSE:
                if (audioService == null || playlist == null)
                    break;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;

            case MENU_STOP:
                if (audioService == null || playlist == null)
                    break;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;

            case MENU_RESET_POSITION:
            {
                if (audioService == null || playlist == null)
                    break;
                // The current track of the playing list has its player position and stored
                // progress reset; any other row only has its stored progress cleared, which needs
                // the cache service.
                boolean positionWasReset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    positionWasReset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                    positionWasReset = true;
                }
                if (positionWasReset)
                {
                    // Rows are redrawn so the reset progress shows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case MENU_DELETE_DOWNLOAD:
            {
                if (playlist == null)
                    break;
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null)
                    break;
                if (audioCacheService != null)
                {
                    // Deletion goes to the bound service directly, or to the cache service through
                    // a DELETE intent.
                    audioCacheService.deleteCachedFile(item1.uri);
                    return true;
                }
                Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item1.uri);
                startService(intent);
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks ends here and still reports the item as handled; only position -1
        // and unknown groups reach the parent.
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. If the grant was given,
        // the action continues with the storage-permission step; if not, it is dropped.
        if (request == 50)
        {
            // Returned from the write settings screen.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestSetRingtone(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the request type set in requestSetRingtone. A denial or an empty
        // result array does nothing, and in every case the pending fields are cleared afterwards.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the bound service holds a list that isSamePlaylist matches with the
        // visible one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewTrackHtml(String html)
    {
        // A null uri never counts as new.
        return html != null && !html.equals(lastErrorHtml);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so quick successive messages replace one another instead
            // of queuing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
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
                // Callers pass only the three RingtoneManager types checked above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        // External storage must be mounted; the toast names the sound type, for example the
        // ringtone string.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Live streams have no file to copy, so they are refused.
                if (item.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    // SetRingtoneService gets the item, the playlist's folder and the sound type;
                    // its results come back as broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo scInfo)
    {
        // Real Shoutcast data means any value other than null or the instance returned by
        // ShoutcastInfo.empty().
        if (scInfo != null && scInfo != ShoutcastInfo.empty())
        {
            String lineBreak = System.getProperty("line.separator");
            // A station "Radio X" playing "Artist - Song" shows "Radio X", two line breaks, then
            // "Artist - Song"; an empty song title leaves just the item title.
            trackInfoTitle = scInfo.getSongTitle().length() > 0 ?
                    item.title + lineBreak + lineBreak + scInfo.getSongTitle() : item.title;
            // A status of 0 reads as offline; any other value reads as online. Listener counts and
            // bitrate follow, one per line.
            trackInfoShoutcast = getString(scInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;

            trackInfoShoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(scInfo.currentListeners),
                    Integer.valueOf(scInfo.uniqueListeners)) + lineBreak;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(scInfo.peakListeners)) + lineBreak;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(scInfo.maxListeners)) + lineBreak;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(scInfo.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo)
    {
        // Cleared at once so a save that happens before the post runs does not restart the lookup.
        pendingTask = null;
        trackItem = null;

        if (handler == null)
            return;

        // The handler was created with the activity on the main thread, so the dialog work runs
        // there whichever thread calls this.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog goes first, then the result dialog is filled and shown with
                // its scroll at the top.
                removeDialog(DIALOG_GET_TRACK_INFO);
                setTrackInfo(item, scInfo);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewTrackHtml(item.uri);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService == null)
                return;
            // Play hands the visible list to the service and starts from its current index, or
            // from 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // If the service plays this list, it moves to the previous track itself; otherwise
            // only the local selection moves and the rows are redrawn.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same as prev, but advancing with AdvanceReason.MANUAL.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles shuffle and announces the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // A section with empty text is hidden together with its heading and divider line; the
            // title falls back to track_has_no_title.
            TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null)
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // Restoring the scroll is posted so it runs after the ScrollView has laid out
                    // the new text.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Preparing the progress dialog is what starts a lookup, so a dialog restored after
            // recreation starts a new one for the saved trackItem.
            final AudioItem itemToLookup = trackItem;
            // With no item to look up, for example after a cancel, the progress dialog is removed
            // through a post rather than during its own preparation, and a toast says no track
            // info was found.
            if (itemToLookup == null)
            {
                if (handler != null)
                {
                    handler.post(new Radio94785$18(this));
                }
                return;
            }

            // Live streams get a Shoutcast lookup, unless their uri equals lastErrorHtml, in which
            // case the dialog opens at once with empty Shoutcast info.
            if (itemToLookup.type.isLiveStream())
            {
                if (isNewTrackHtml(itemToLookup.uri))
                {
                    trackItem = itemToLookup;
                    // Built from this activity and the item; the task receives the stream uri.
                    ShoutcastInfoTask.ResultListener callback = new Radio94785$15(this, itemToLookup);
                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{itemToLookup.uri});
                }
                else
                    showTrackInfo(itemToLookup, ShoutcastInfo.empty());
                return;
            }

            // Other items are looked up as assets or remote files, sharing one callback built from
            // this activity and the item.
            trackItem = itemToLookup;
            TrackInfoCallback callback = new Radio94785$16(this, itemToLookup);

            if (itemToLookup.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(callback);
                pendingTask = task;
                try
                {
                    // Check if we're in the main asset directory or a sub-directory.
                    String url = itemToLookup.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets are opened relative to the playlist folder: folder "Radio94785" and
                    // uri "a.mp3" give "Radio94785/a.mp3", while a null or empty folder uses the
                    // uri as is.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                }
                catch (IOException e)
                {
                    // An asset that cannot be opened drops the lookup, closes the progress
                    // dialog and shows the item's title and description only.
                    e.printStackTrace();
                    pendingTask = null;
                    trackItem = null;
                    if (handler != null)
                    {
                        handler.post(new Radio94785$17(this, itemToLookup));
                    }
                }
                return;
            }

            // Anything that is not an asset is read from its uri by RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(callback);
            pendingTask = task;
            task.execute(new String[]{itemToLookup.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    void setCurrentTimeText(String text)
    {
        // The view is looked up lazily, because the controls come from a ViewStub and the
        // reference can be missing early.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Created on the main thread with the activity, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    private Toast toast = null;
    /**
     * Set by cacheConnection; download, delete and reset actions fall back to service intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Each blinker tick flips the current-time view between visible and invisible; it runs while
     * the service is paused on this list.
     */
    private Blinker blinker = new Blinker(new Runnable(){
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * serviceBinding is true from the bindService call until onStop, so onStart does not bind
     * twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Root view of the track-info dialog, set in onCreateDialog.
     */
    private View trackInfoView;

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Stopping also makes the time view visible again, so it does not stay hidden in the
        // middle of a blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int index)
    {
        // The current index changes even without a service, so the list highlight follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter item only confirms that the index holds a track before playback starts.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text again.
            trackTitleView = null;
            // Without a binding, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder passes the service through serviceReference; later checks allow for it
            // being null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (Radio94785.this.playlist != null && audioService != null)
            {
                // If the service already holds a non-empty list that isSamePlaylist matches, the
                // activity adopts that object so index and state agree; otherwise the service is
                // given the activity's list.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                {
                    if (Radio94785.this.playlist.isSamePlaylist(playlist))
                    {
                        Radio94785.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    audioService.setPlaylist(Radio94785.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // The explicit track comes first, then the default first track. Either starts only
                // when the service is stopped, or paused on another playlist. Each flag is
                // cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !Radio94785.this.playlist.isSamePlaylist(playlist)))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !Radio94785.this.playlist.isSamePlaylist(playlist)))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Selects the shared cache file and preloads this station list's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94785_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            cacheObserver = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events for another playlist are ignored, so a different screen's playback does not
            // change these controls.
            if (!isPlayingPlaylist())
                return; // Only get events for the current playlist.

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra carries a PlaybackState name, which is converted with valueOf.
                String string = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(string))
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets time and seek bar to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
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

                // Rows are redrawn after each state change so their play-state marks match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra moves the seek bar and is formatted by TimeFormatter for
                // the time text; it defaults to 0.
                int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                    seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the current title is not the placeholder.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                else
                    title = getString(R.string.no_track);
                setTrackTitle(title);
            }
            else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text.
                String string = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                if (string != null)
                    setTrackTitle(string);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    private void setTrackTitle(String title)
    {
        // Stored in statusText so it survives recreation through the bundle.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track if the service already plays it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no list there is nothing to sync.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.ensureInitialized();
            // When the service holds a list that does not match but is still the same playlist
            // (isSamePlaylist), the service's current track is carried into the new list before it
            // replaces the old one.
            if (!servicePlaylist.matches((Object)playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int fromTrack = servicePlaylist.getCurrentIndex();
                // The stored index is trusted only when it points at the item the service is
                // actually playing; otherwise the item is searched for in the new list.
                if (fromTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(fromTrack), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        // Search by item, then by URL as fallback.
                        fromTrack = newPlaylist.indexOf(item);
                        if (fromTrack == -1)
                            fromTrack = newPlaylist.indexOfUri(item.uri);
                    }
                    else
                        fromTrack = -1;
                }
                // An index not found, -1, is left alone, so the new list keeps its own current
                // index.
                if (newPlaylist.isValidIndex(fromTrack))
                    newPlaylist.setCurrentIndex(fromTrack);
            }
            // Copies the service's state into the new list so rows show it at once; a list that
            // neither matches nor is the same playlist has already returned above, and the service
            // keeps its own list.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced, since it compares the service's list
                // with the old one; a service with no list also counts.
                boolean playerWasRunning = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Loaded lists get repeat off and the shuffle mode from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist1 = Radio94785_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (playerWasRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that cannot be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED without a save here, since expandPlaylist asked
                // the manager to save after expanding; progress stops even if no list came back.
                boolean playerWasRunning = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist1 = Radio94785_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (playerWasRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; only an expansion error ends the
                // refresh progress.
                String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void savePlaylist()
    {
        // The manager's static current playlist is set before the service starts, because the SAVE
        // action writes that list to the file.
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94785.PlaylistManager.action.SAVE", null, this, Radio94785_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94785_playlist.json");
        Radio94785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94785.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio94785_PlaylistManager.class);
        // Seeds the manager with an empty list carrying path, source, modes and owner; the
        // resource ids in the extras tell it where to get the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94785/radio_playlist_464467_504518_94785";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio94785_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94785_track_files);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94785_track_titles);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94785_track_descriptions);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94785_track_types);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94785_playlist.json");
        // Asks the manager to save the result, so a later start can load it from the file.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    protected void setupRecyclerAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once; later lists are swapped into it.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio94785);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by savePlaybackState, or to 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int top = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }

        // Auto-play runs here or in onServiceConnected, whichever finds both a list and a service;
        // it starts only if the service is stopped or paused on another list, and both flags are
        // then cleared so it happens once.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingVisiblePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingVisiblePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playingVisiblePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingVisiblePlaylist))
                {
                    playTrack(0);
                }
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    private void loadPlaylistWithMaxAge(long maxAge)
    {
        // maxAge is in milliseconds; onCreate passes one day, or 0 when restoring track info, and
        // onRestart passes one day.
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94785.PlaylistManager.action.LOAD", null, this, Radio94785_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94785_playlist.json");
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private SharedPreferences getPrefs()
    {
        // One preference file for the shuffle and repeat modes, separate from the activity-private
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A stored mode name wins; without one the visible list's mode, then the service's,
            // then SEQUENTIAL is used.
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toast)
    {
        // Both the visible list and the service's list are updated, since they may be different
        // objects, and the choice is committed to preferences.
        if (playlist != null)
            playlist.shuffleMode = shuffle;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffle;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        // The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    // The player state and current track are saved too, but only when there is a
                    // playlist.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toast)
    {
        // The service, the visible list and the preferences all get the new repeat mode.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package; the answer
                        // arrives in onActivityResult with code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; dismissal
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void startRefreshProgress()
    {
        // Expands the refresh item's action view; with no item yet, the flag makes
        // onCreateOptionsMenu do it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    private void stopRefreshProgress()
    {
        // Also clears the deferred flag, so a menu built later does not start progress.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    private void updatePlaybackUi()
    {
        // Acts only while the service plays this list.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is refreshed only after the cached view reference was cleared, for
                // example by playTrack or onStop.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // While playing, progressUpdater is posted to run once a second.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean showingPlaying)
    {
        // The pause button is shown only while the service plays this list; otherwise the play
        // button is shown.
        showingPlaying = showingPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Reposts itself every second while the service plays. A position of -1 shows
                // 0:00, and without a seek bar only the time text is updated.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending lookup's item is saved so onCreate and onPrepareDialog can restart it.
        if (trackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, trackItem);
        outState.putString(LAST_BAD_HTML, lastErrorHtml);

        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view, since trackInfoScrollY is not updated
        // while the user scrolls.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_IS_READY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_CAN_BE_EXPANDED, playlistCanBeExpanded);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Keeps list position and current track whenever the screen goes to the background.
        savePlaybackState();

        retainingInstance = false;
    }

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After coming back from the background, an expandable list is synced with the manager: an
        // EXPANDED status expands again and a SAVED one reloads the file if it is under a day old.
        if (playlistCanBeExpanded)
        {
            AdManager.refresh();

            PlaylistStatus playListStatus = Radio94785_PlaylistManager.loadStatus(this);
            if (playListStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playListStatus == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once with the START action; the flags keep repeated onStart calls from binding
        // twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and set to null in onStop, so it is registered again on
        // the next start.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            iFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                broadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                broadcastManager.registerReceiver(this.ringtoneReceiver, iFilter);
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.pridetia.germanyradio.Radio94785.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                broadcastManager.registerReceiver(this.playlistReceiver, iFilter);
        }

        // Refreshes the controls from the service if it is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into its layout when the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (playlistCanBeExpanded)
        {
            if (!Radio94785_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the connection is still pending, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // View references are cleared so they are looked up again after restart; refresh progress
        // is stopped and the deferred flag cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service returns.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads every field through it.
         */
        Radio94785 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            // Work is done only when both a playlist and a bound cache service exist; the loop
            // checks isCancelled before each item.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean fileCachingEnabled = CacheSettings.isCacheEnabled();
                boolean streamCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // AudioItem.empty() is used as the current item when the service plays another
                    // list.
                    AudioItem currentItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUrl = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(fromUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);
                            // A row marked cached loses that mark when file caching is off or its
                            // file is gone.
                            if (cacheItem.cached) {
                                if (!(fileCachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setInCache(fromUrl, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED row that is not marked cached is marked cached if
                                // its file exists, or reset to NONE otherwise.
                                if (fileCachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(fromUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items start
                            // downloading; otherwise stale PLAYING or STREAMING rows that are not
                            // the current track become STOPPED.
                            if (streamCachingEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The current track of the playing list takes STREAMING, PLAYING or PAUSED
                        // from the service; a service that is neither playing nor paused leaves it
                        // unchanged.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            AudioCacheService serviceToUse;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    serviceToUse = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    serviceToUse = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                serviceToUse = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            serviceToUse.setStatus(fromUrl, newState);
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without a player, only the cached marks are reconciled with the files on
                    // disk.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUrl = item.uri;
                        if (activity.audioCacheService.isTracked(fromUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);
                            if (cacheItem.cached) {
                                if (fileCachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setInCache(fromUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (fileCachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(fromUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result reports whether any item's cache state was changed.
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && playlistChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
