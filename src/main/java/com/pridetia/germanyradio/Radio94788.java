/*
 * Runs a radio station screen: it builds or loads a playlist, binds to AudioService for playback,
 * and keeps the play, pause and stop buttons, time label, title and list rows in step with what
 * the service reports. A playlist comes straight from resource arrays, or, when expandable, from
 * Radio94788_PlaylistManager requests whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes both and saves an expandable playlist, so the two must stay paired. The playlist field is
 * shared state that the service connection, receivers and menu handlers replace or hand to the
 * service, and isPlayingCurrentPlaylist gates most player UI updates. Ringtone, notification and
 * alarm choices pass through a settings-write then storage permission chain that parks its request
 * in pendingRequestCode and pendingTrackIndex.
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
import android.text.format.DateUtils;

public class Radio94788 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	// - Members
	//	- Static
	
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable queries it with
	 * the fixed key it passes in.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper(); // keeps track of whether parent is reachable
	
	//	- Members
	//		- Global objects
	
	private int toolbarColor;
	/**
	 * -1 means no color yet; onCreate fills it from the accent color, and share messages pass it
	 * to AppUtils.getAppName when no track text exists.
	 */
	int themeColor = -1;
	/**
	 * Both pending values are -1 when no permission request is in flight. The code 1, 2 or 3 picks
	 * ringtone, notification or alarm in requestStoragePermissionAndSet and
	 * onRequestPermissionsResult; every deny, cancel or completed result resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private int textColor = 0xDFFFFFFF; // used on music widgets; updated from toolbar text color
	private int tintedColor = 0xDFFFFFFF; // updated from toolbar theme combined with toolbar text color
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private String statusText; // shown in the track title view
	private Toast toast = null;

	//		- Playback service
	
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart; // set during onCreate if no previous state and not started from notification

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarting is true from
	 * bindService until onStop. onStart binds only when both are false, and onStop unbinds when
	 * either is true, which covers a bind still waiting for its connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	/**
	 * Consumed once: whichever of onServiceConnected or refreshList first runs with both a
	 * playlist and a service resets it to -1.
	 */
	private int autoPlayTrack = -1; // to override autoplay when intent contains extra position to play

	private Playlist playlist;
	private CacheLoadTask loadTask;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean retainingInstance;
	
	//		- List
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	//		- Toolbar items
	
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady; // start progress animation when action item ready
	/**
	 * Decides whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable and carried across recreation in the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Stays -1 until onCreate reads the display; it is read once per creation.
	 */
	private int rotation = -1;
	
	//		- Context menu options
	
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	
	//		- Player UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	/**
	 * Flipped on each Blinker tick, so the time label alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	
	//		- Track info
	View trackInfoView;
	
	/**
	 * These fields hold what dialog 2 displays; onPrepareDialog copies them into the view, and
	 * onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	AudioItem pendingItem; // for use in onPrepareDialog
	TrackInfoTask pendingTask; // for use in onDestroy and onPrepareDialog
	/**
	 * shouldLoadUrl refuses a live-stream lookup for this exact URL; the value is restored and
	 * saved under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	
	// - Handler allows for delayed UI activity
	private final Handler handler = new Handler();
	
	// - Service connections
	
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// audioService may still be null after this line, so each use below checks it before
			// calling the service.
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
			serviceBound = true;
			// The UI sync comes first so buttons and time show the service's state before any
			// playlist is swapped below.
			syncPlayerUi();
			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
				startBlinking();
			
			// if service has a playlist, check to see if it is the same as the current playlist
			if ( playlist != null && audioService != null )
			{
				Playlist activeList = audioService.getPlaylist();
				if ( activeList != null && activeList.size() != 0 )
				{
					// When the service already holds an equivalent list, its instance is adopted,
					// so the rows show the service's current index and playback state rather than
					// the activity's own copy.
					if ( playlist.isSamePlaylist( activeList ) )
					{
						playlist = activeList;
						audioService.playerType = 3;
						audioService.setAutoResume( false );
						// onCreate sets recyclerView before onStart binds, so it exists here; the
						// adapter may not, if no playlist has been built yet.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( activeList );
					}
				}
				else
				{
					// no current playlist - just send it
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoResume( false );
				}
				
				// auto-play requested: only when stopped, or paused on another playlist
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				// An explicit track from the launch intent wins over plain auto-play; the return
				// means autoPlayOnStart is cleared without ever playing track 0. Example: an
				// AutoPlayTrack extra of 4 with the service stopped plays track 4; with the
				// service paused on this same list nothing plays, but both flags are still
				// cleared.
				if ( autoPlayTrack >= 0 )
				{
					// Since && binds tighter than ||, this reads as stopped, or paused on another
					// list, so a service already playing is never interrupted.
					if ( audioService.isStopped() || audioService.isPaused() && !isCurrent )
						playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if ( autoPlayOnStart )
				{
					if ( audioService.isStopped() || audioService.isPaused() && !isCurrent )
						playTrack( 0 );
					autoPlayOnStart = false;
				}
			}
		}

		@Override public final void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService keeps its old reference, and later calls
			// still go to it until onDestroy nulls it.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.preloadFile( "Radio94788_cache.dat" );
		}

		@Override public final void onServiceDisconnected( ComponentName name )
		{
			// loadTask is dropped with the cache binding.
			cacheBound = false;
			loadTask = null;
		}
	};
	
	// - Blinker runnable to toggle visibility of currentTimeView
	private Blinker blinker = new Blinker( new Runnable()
	{
		// Each tick shows the label if it was hidden and hides it if it was shown; stopBlinking
		// forces it visible afterwards so it is never left hidden.
		@Override public final void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );
	
	/**
	 * Refreshes the time label, and the seek bar when one is cached, then reposts itself after
	 * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int currentPosition = audioService.getPosition();
					// A position of -1 from the service means none is known, and the label shows
					// 0:00 then.
					if ( currentPosition != -1 )
					{
						seekBar.setProgress( currentPosition );
						setTimeText( TimeFormatter.format( currentPosition ) );
					}
					else
					{
						seekBar.setProgress( currentPosition );
						setTimeText( "0:00" );
					}
					// The repost goes through whichever view is present: the seek bar when cached,
					// otherwise currentTimeView below.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000L );
					return;
				}
				int currentPosition = audioService.getPosition();
				if ( currentPosition != -1 )
					setTimeText( TimeFormatter.format( currentPosition ) );
				else
					setTimeText( "0:00" );
				if ( audioService.isPlaying() )
					currentTimeView.postDelayed( progressUpdater, 1000L );
			}
		}
	};
	
	// - Override callbacks - housekeeping
	
	@Override protected String getActivityTitleForAnalytics() { return getString( R.string.Radio94788_activity_title ); }
	/**
	 * These fixed answers feed the base class: analytics title and type, no custom window color, a
	 * non-detail screen with a toolbar, and parent classes from a string array resource.
	 */
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray( R.array.activity_000_classes ); }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isParentReachable() { return parentChecker.isReachable( this, "material" ); }
	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected void setContentView() { setContentView( R.layout.audio_main ); }
	/**
	 * The empty body replaces the base class's user-leave handling, which does not run for this
	 * screen.
	 */
	@Override protected void onUserLeaveHint() {}
	
	// - Event name
	
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }
	
	// - Describe a track of playing audio
	
	private String describeTrack( AudioItem item )
	{
		// describeTrack builds share text. Album, artist and year go in parentheses after the
		// title, and remote items get their URI appended. Example: title "Song", no album, artist
		// "Band", year "1999", local item gives "Song (Band, 1999)", which is then formatted
		// through the listening_to string.
		String result = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Any one non-empty extra field opens the parentheses; with none of them the bare
				// title is used.
				if ( hasAlbum || hasArtist || hasYear )
				{
					// album, artist and year in parentheses, separated by commas
					title = title + " (";
					if ( hasAlbum )
					{
						title = title + album;
						if ( hasArtist )
							title = title + ", " + artist;
						if ( hasYear )
							title = title + ", " + year;
					}
					else if ( hasArtist )
					{
						title = title + artist;
						if ( hasYear )
							title = title + ", " + year;
					}
					else if ( hasYear )
						title = title + year;
					
					// The closing parenthesis is added only in the branch that opened one.
					title = title + ")";
				}
				
				// append URL if the item wants it shared
				if ( item.isRemote() )
					result = ( title.length() > 0 ? title + " " : title ) + item.uri;
				else
					result = title;
			}
			else
			{
				// no title; just use URL
				String url = item.uri;
				// With no title, a non-empty URI becomes the whole text; with neither, the result
				// stays empty.
				if ( url != null && url.length() > 0 )
					result = item.uri;
			}
		}
		
		// with neither title nor URL the text stays empty, so callers share the app name
		if ( result.length() == 0 )
			return result;
		// Only non-empty results get the listening_to wrapper, so callers can test for empty text
		// and substitute the app name.
		return getString( R.string.listening_to, result );
	}
	
	// - Permissions
	
	private void requestStoragePermissionAndSet( int requestCode, int trackIndex )
	{
		// Saved first because the rationale dialog and onRequestPermissionsResult both read these
		// fields later rather than the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Only a missing grant takes the request path; an existing grant falls through to set the
		// sound at once.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// When Android says a rationale should be shown, the request waits on a dialog: OK
			// asks with the stored code, and Cancel or dismissal clears the pending pair.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Radio94788.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
				return;
			}
			// No rationale needed: ask directly, and the answer arrives in
			// onRequestPermissionsResult under the same code, which reuses pendingTrackIndex.
			ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			return;
		}
		// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code sets
		// nothing but still clears the pending pair.
		switch ( requestCode )
		{
			case 1: setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE ); break;
			case 2: setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION ); break;
			case 3: setRingtone( trackIndex, RingtoneManager.TYPE_ALARM ); break;
			default: break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Write-settings cannot be requested through a runtime dialog, so after confirmation this
	 * opens the system settings screen; onActivityResult with code 50 then continues to the
	 * storage permission.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			@Override public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package URI names this app so the settings screen opens on its own
						// entry.
						intent.setData( Uri.parse( "package:com.pridetia.germanyradio" ) );
						// Request code 50 is the value onActivityResult tests to resume the
						// pending request.
						startActivityForResult( intent, 50 );
						return;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel( DialogInterface dialog )
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}
	
	/**
	 * Both buttons share one click listener, which tells OK from Cancel by the which argument.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}
	
	/**
	 * Before Android M the write-settings grant does not exist, so true is returned and only the
	 * storage permission is requested.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE blocks
	 * ringtones.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// - Playlist manager requests
	
	private void loadPlaylist( long maxAgeMillis )
	{
		// The manager loads the saved JSON file under the given age limit and replies with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a not-loaded reply triggers expandPlaylist in
		// PlaylistManagerReceiver.
		Intent intent = new Intent( "com.pridetia.germanyradio.Radio94788.PlaylistManager.action.LOAD", null, this, Radio94788_PlaylistManager.class );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94788_playlist.json" );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}
	
	/**
	 * Expands the playlist from the resource arrays named in the extras and asks the manager to
	 * save the result. The spinner shown at the end stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status reaches PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.pridetia.germanyradio.Radio94788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94788_PlaylistManager.class );
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.path = "Radio94788/radio_playlist_464467_504518_94788";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The built list is stored in the manager's static slot before the intent goes out; the
		// receiver later reads the finished list back through getCurrentPlaylist.
		Radio94788_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94788_track_files );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94788_track_titles );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94788_track_descriptions );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94788_track_types );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94788_playlist.json" );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshAction();
	}
	
	/**
	 * Saving passes the activity's playlist through the same static slot that loading and
	 * expanding use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.pridetia.germanyradio.Radio94788.PlaylistManager.action.SAVE", null, this, Radio94788_PlaylistManager.class );
		intent.putExtra( "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94788_playlist.json" );
		Radio94788_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}
	
	// - Track info
	
	void showStreamTrackInfo( final AudioItem item, final ShoutcastInfo metadata )
	{
		// The pending lookup is cleared before the dialog work is posted, so onDestroy and the
		// progress dialog's cancel listener no longer act on a finished task.
		pendingTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			// The handler was created with the activity, so the posted work runs on the UI thread
			// whatever thread calls this method.
			handler.post( new Runnable()
			{
				@Override public final void run()
				{
					// Removing dialog 3 closes the progress dialog and forces it to be rebuilt
					// fresh for the next lookup.
					removeDialog( 3 );
					setTrackInfoFromStreamMetadata( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					shouldLoadUrl( item.uri );
				}
			} );
		}
	}
	
	private void setTrackInfoFromStreamMetadata( AudioItem item, ShoutcastInfo metadata )
	{
		String shoutcastInfo;
		// Metadata counts as absent when null or when it is the very instance returned by
		// ShoutcastInfo.empty(); the comparison is by reference.
		if ( metadata != null && metadata != ShoutcastInfo.empty() )
		{
			String newline = System.getProperty( "line.separator" );
			// A non-empty song title is appended after a blank line. Example: item title "Radio
			// One" and song "Band - Tune" give "Radio One", an empty line, then "Band - Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
				.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( newline )
				.append( getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( newline )
				.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) ).append( newline )
				.append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) ).append( newline )
				.append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) ).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * False for a null URL or one equal to lastFailedUrl; a null lastFailedUrl never matches a
	 * non-null URL.
	 */
	private boolean shouldLoadUrl( String url )
	{
		return url != null && !url.equals( lastFailedUrl );
	}
	
	/**
	 * True only with the cache service bound, a non-empty file name, and the file present at the
	 * path the service resolves.
	 */
	private boolean isCachedFileAvailable( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
	}
	
	// - Playlist and repeat modes
	
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message )
	{
		// The mode is written to the activity's list, the service's list, and the preferences, so
		// getPlaylistMode returns it next time.
		if ( playlist != null )
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so the preference is stored before any later read
				// in this screen.
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast( message );
	}
	
	/**
	 * Same three-way update as setPlaylistMode; the service is told through setRepeatMode rather
	 * than by editing its playlist.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast( message );
	}
	
	/**
	 * A stored preference wins; only when none is stored does it fall back to the playlist's mode,
	 * then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String modeName = getAudioPreferences().getString( "PLAYLIST_MODE", null );
		// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf( modeName ) : null;
		if ( mode == null )
		{
			if ( playlist != null )
				return playlist.shuffleMode;
			if ( audioService != null )
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * A named preferences file separate from getPreferences(MODE_PRIVATE), which refreshList and
	 * savePosition use for list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences( "com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE );
	}
	
	// - Hand the given playlist to the service, keeping the service's current track when it is the same list
	
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Hands newPlaylist to the service. When the service's list is equivalent, its current
		// track index is carried across, and its playback state is copied when it had any list; a
		// null service or list does nothing.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist current = audioService.getPlaylist();
			if ( current != null )
			{
				Playlist.ensureInitialized();
				// When the service's list is the activity's playlist itself, no index is carried
				// over. The new list is still handed over with the service's
				// state.
				if ( !current.matches( (Object) playlist ) )
				{
					// An unrelated list in the service means the method returns and the service
					// keeps its own playlist untouched.
					if ( !current.isSamePlaylist( newPlaylist ) )
						return;
					int index = current.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing. Otherwise the item is searched in the new list by item, then by
					// URI. Example: index 2 but the playing item is now at 5 gives index 5.
					if ( index == -1 || !AudioItem.areSame( current.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
								index = newPlaylist.indexOfUri( currentItem.uri );
						}
						else
							index = -1;
					}
					// A search that finds nothing leaves -1, which fails isValidIndex, so the new
					// list keeps whatever index it already had.
					if ( newPlaylist.isValidIndex( index ) )
						newPlaylist.setCurrentIndex( index );
				}
				// Copying the state lets rows render the service's playing or paused status on the
				// new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}
	
	/**
	 * One Toast is reused, so a quick series of messages replaces the text shown instead of
	 * queuing separate toasts.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}
	
	// - Colors
	
	private void applyToolbarColor( int color )
	{
		// -1 means take the text color from the toolbar theme; if that attribute does not resolve,
		// textColor keeps its previous value.
		if ( color == -1 )
		{
			int themeRes = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if ( themeRes != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getStyle( this, themeRes ) );
				textColor = color;
			}
		}
		else
			textColor = color;
		// tintedColor starts equal to textColor and is replaced by the theme's secondary color
		// when the toolbar theme resolves.
		tintedColor = textColor;
		int themeRes = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if ( themeRes != 0 )
			tintedColor = ThemeUtils.getSecondaryColor( ThemeUtils.getStyle( this, themeRes ), textColor );
		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null )
			play.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null )
			pause.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		TextView title = (TextView) findViewById( R.id.track_title );
		if ( title != null )
			title.setTextColor( textColor );
		TextView time = (TextView) findViewById( R.id.time_current );
		if ( time != null )
			time.setTextColor( textColor );
		ImageView stop = (ImageView) findViewById( R.id.stop );
		if ( stop != null )
			stop.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
	}
	
	// - Ringtones
	
	private void setRingtone( int trackIndex, int ringtoneType )
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone-capable device. Each failure shows a long toast and
		// stops; success hands the item, folder and type to SetRingtoneService.
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				AudioItem item;
				if ( playlist.isValidIndex( trackIndex ) )
					item = playlist.getItem( trackIndex );
				else
					item = null;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// still allowed on devices without it.
					if ( !isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	}
	
	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int resId;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( resId );
	}
	
	// - Player UI
	
	private void setTimeText( String text )
	{
		// The view is looked up once and cached; onStop does not clear this field, unlike
		// trackTitleView and seekBar.
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( text );
	}
	
	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can still save it
	 * and onCreate can restore it.
	 */
	private void setTitleText( String text )
	{
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( text );
	}
	
	/**
	 * The pause button shows only when playing and the service is on this playlist; otherwise the
	 * play button shows, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( showPause )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
				return;
			}
			pauseButton.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Forcing the label visible after stopping keeps it from staying hidden if the blink stopped
	 * on a hidden phase.
	 */
	private void stopBlinking()
	{
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Only starts the blinker; the matching stop is stopBlinking, called when playback resumes,
	 * stops or prepares.
	 */
	private void startBlinking()
	{
		if ( blinker != null )
			blinker.start();
	}
	
	/**
	 * Zeroes the seek bar when one is found and sets the label to 0:00.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setTimeText( "0:00" );
	}
	
	/**
	 * If the menu item does not exist yet, the spinner is deferred through progressWhenReady, and
	 * onCreateOptionsMenu starts it when it builds the menu.
	 */
	private void showRefreshAction()
	{
		boolean pending;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		}
		else
			pending = true;
		progressWhenReady = pending;
	}
	
	/**
	 * Clearing progressWhenReady also cancels a deferred start that had not run yet.
	 */
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		progressWhenReady = false;
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. The title is set only when
	 * trackTitleView is null, which playTrack and onStop arrange so the next sync rewrites it;
	 * progressUpdater is started only while playing.
	 */
	private void syncPlayerUi()
	{
		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				if ( trackTitleView == null )
					setTitleText( audioService.getNowPlayingText() );
				int currentPosition = audioService.getPosition();
				setTimeText( currentPosition != -1 ? TimeFormatter.format( currentPosition ) : "0:00" );
				if ( audioService.isPlaying() && currentTimeView != null )
					currentTimeView.postDelayed( progressUpdater, 1000L );
			}
			else
				setTimeText( "0:00" );
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}
	
	/**
	 * Needs both a bound service and a playlist; most UI updates and the audio receiver test this
	 * before acting.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}
	
	// - Playback
	
	private void playTrack( int position )
	{
		// The playlist index moves even if the adapter has no item at this position, in which case
		// nothing is sent to the service.
		if ( playlist != null )
			playlist.setCurrentIndex( position );
		// recyclerView is set in onCreate; a null adapter means no list has been shown and no
		// playback starts.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem( position ) : null;
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.pridetia.germanyradio.extra.TRACK_INDEX", position );
			startService( intent );
			// Clearing the cached view makes syncPlayerUi write the new track's title.
			trackTitleView = null;
			// If not yet bound, binding here delivers onServiceConnected, which syncs the UI; when
			// bound, the UI syncs right away.
			if ( !serviceBound )
			{
				serviceStarting = true;
				bindService( intent, playbackConnection, BIND_AUTO_CREATE );
				return;
			}
			syncPlayerUi();
		}
	}
	
	// - List
	
	private void refreshList()
	{
		// The adapter is created once; later calls only swap its playlist, then scroll to the
		// saved first visible row.
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio94788 ) );
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		// listIndex comes from savePosition; 0 scrolls to the top on first use.
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
		// Same auto-play rules as onServiceConnected; it runs here too because the playlist may
		// arrive after the service connected.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !isCurrent )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else
			{
				// Returning here keeps autoPlayOnStart set, so a later call with a service can
				// still honor it.
				if ( !autoPlayOnStart )
					return;
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !isCurrent )
					playTrack( 0 );
			}
			autoPlayOnStart = false;
		}
	}
	
	private void savePosition()
	{
		if ( layoutManager != null )
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and 0 is stored instead so scrollToPosition gets a
			// valid index.
			if ( position == -1 )
				position = 0;
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", position );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}
	
	// - List callbacks
	
	@Override public final void onItemClick( int position )
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if ( position < 0 )
			return;
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The group id encodes the action and the item id carries the track position;
	 * onContextItemSelected reads both back. Nothing is added for an invalid position.
	 */
	@Override public final void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			
			// Ringtone needs both the flag and a phone-capable device; notification and alarm need
			// only their flags.
			if ( ringtoneAllowed && isPhone() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			if ( notificationAllowed )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmAllowed )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareAllowed )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}
	
	// - Activity results
	
	@Override protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// write settings permission screen
		if ( requestCode == 50 )
		{
			// Only a granted write-settings permission with a complete pending pair moves on to
			// storage; anything else drops the request.
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
					requestStoragePermissionAndSet( pendingRequestCode, pendingTrackIndex );
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override public void onBackPressed() { super.onBackPressed(); }
	
	// - Player buttons
	
	@Override public void onClick( View view )
	{
		// Player buttons dispatch by view id; a null view is ignored.
		if ( view == null )
			return;
		int id = view.getId();
		// Play hands this playlist to the service first, then starts it at the playlist's current
		// index, or 0 when there is no playlist.
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.pridetia.germanyradio.extra.PLAYER_TYPE", 3 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.prev )
		{
			// Previous and next go to the service only while it plays this playlist; otherwise
			// only the local cursor moves and the rows redraw, and without a playlist a toast
			// appears.
			if ( isPlayingCurrentPlaylist() )
			{
				startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
				return;
			}
			if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				return;
			}
			if ( playlist != null )
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Each tap toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
			// getPlaylistMode so the stored preference decides.
			if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat )
		{
			// A null repeat mode or no playlist counts as OFF, so the cycle OFF, ONE_TRACK,
			// ALL_TRACKS, OFF always has a defined start.
			Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( currentRepeatMode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}
	
	// - Context menu item selected
	
	@Override public boolean onContextItemSelected( MenuItem menuItem )
	{
		// The item id holds the track position set in onCreateTrackContextMenu; -1 marks an item
		// not built there and goes to the base class.
		int position = menuItem.getItemId();
		if ( position == -1 )
			return super.onContextItemSelected( menuItem );
		
		// Each group is an action; cases 1 to 3 also recheck their allow flag, since the menu
		// could be stale.
		switch ( menuItem.getGroupId() )
		{
			// - Set ringtone
			case 1:
				// Write-settings is checked first; when it is missing, its settings screen runs
				// and onActivityResult resumes into the storage check.
				if ( ringtoneAllowed )
				{
					if ( canWriteSettings() )
						requestStoragePermissionAndSet( 1, position );
					else
						requestWriteSettingsPermission( 1, position );
				}
				break;
				
			// - Set notification sound
			case 2:
				if ( notificationAllowed )
				{
					if ( canWriteSettings() )
						requestStoragePermissionAndSet( 2, position );
					else
						requestWriteSettingsPermission( 2, position );
				}
				break;
				
			// - Set alarm sound
			case 3:
				if ( alarmAllowed )
				{
					if ( canWriteSettings() )
						requestStoragePermissionAndSet( 3, position );
					else
						requestWriteSettingsPermission( 3, position );
				}
				break;
				
			// - Share
			case 4:
				if ( shareAllowed )
				{
					// The share intent is built only when the item exists; every failure shows a
					// toast and starts nothing.
					Intent intent = null;
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( position );
						if ( item != null )
						{
							String message = describeTrack( item );
							// describeTrack gives empty text for an item with neither title nor
							// URL, and the app name is shared instead.
							if ( message.length() == 0 )
								message = getString( R.string.listening_to, AppUtils.getAppName( this, themeColor ) );
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, message );
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					if ( intent != null )
						startActivity( intent );
				}
				break;
				
			// - Track info
			case 6:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( position );
					if ( item != null )
					{
						item.type.isLiveStream();
						pendingItem = item;
						showDialog( 3 );
					}
				}
				break;
				
			// - Save for offline playback, then play
			case 11:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( position );
					if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					{
						// Separate request codes keep each PendingIntent distinct, since Android
						// reuses a PendingIntent whose request code and intent match, and extras
						// such as the track index do not count in that match.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = item.title;
						Intent playIntent = new Intent( "com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.pridetia.germanyradio.extra.TRACK_INDEX", position );
						playIntent.putExtra( "com.pridetia.germanyradio.extra.PLAYER_TYPE", 3 );
						if ( list != null )
							playIntent.putExtra( "com.pridetia.germanyradio.extra.PLAYLIST_ID", list.id );
						playIntent.putExtra( "com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94788_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() )
							playIntent.putExtra( "com.pridetia.germanyradio.extra.TITLE", title );
						Intent loadIntent = Radio94788_PlaylistManager.newLoadIntent( this, "Radio94788_playlist.json" );
						// The load intent travels with the play request so that whatever later
						// handles the play can also ask for the playlist to load again.
						playIntent.putExtra( "com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
						PendingIntent pendingPlay = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( pendingPlay != null )
						{
							// A bound cache service takes the play PendingIntent directly;
							// otherwise the same request goes out as a DOWNLOAD intent with
							// autoplay extras.
							if ( audioCacheService != null )
								audioCacheService.download( item.uri, false, true, pendingPlay );
							else
							{
								Intent download = new Intent( "com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								download.putExtra( "com.pridetia.germanyradio.extra.FROM_URI", item.uri );
								download.putExtra( "com.pridetia.germanyradio.extra.AUTOPLAY", true );
								download.putExtra( "com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingPlay );
								startService( download );
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
				break;
				
			// - Save for offline playback without playing
			case 12:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( position );
					if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					{
						// A bound cache service downloads at once; otherwise a DOWNLOAD intent
						// without autoplay is sent to it.
						if ( audioCacheService != null )
						{
							audioCacheService.downloadFile( item.uri );
							return true;
						}
						Intent download = new Intent( "com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						download.putExtra( "com.pridetia.germanyradio.extra.FROM_URI", item.uri );
						download.putExtra( "com.pridetia.germanyradio.extra.AUTOPLAY", false );
						startService( download );
					}
				}
				break;
				
			// - Cancel download
			case 13:
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem item = playlist.getItem( position );
					if ( item != null )
						audioCacheService.cancelDownload( item.uri );
				}
				break;
				
			// - Play
			case 14:
			case 15:
				playTrack( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			// - Pause
			case 16:
				// Pause and stop act only when this row is the service's current track on this
				// playlist; other rows do nothing.
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
				{
					audioService.playerType = 3;
					audioService.setAutoResume( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				break;
				
			// - Stop
			case 17:
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
				{
					audioService.playerType = 3;
					audioService.setAutoResume( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				break;
				
			// - Reset playback position
			case 18:
				if ( audioService != null && playlist != null )
				{
					boolean needUpdate = false;
					// The playing track has its service position reset as well as its cache
					// progress; other tracks need a bound cache service, and rows redraw only when
					// something was reset.
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.playerType = 3;
						audioService.setAutoResume( false );
						audioService.resetPosition();
						if ( audioCacheService != null )
							audioCacheService.setProgress( playlist.getUrl( position ), 0 );
						needUpdate = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setProgress( playlist.getUrl( position ), 0 );
						needUpdate = true;
					}
					if ( needUpdate )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// - Delete cached file
			case 19:
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( position );
					if ( item != null )
					{
						// A bound cache service deletes directly; otherwise a DELETE intent is
						// sent for the same URI.
						if ( audioCacheService != null )
						{
							audioCacheService.deleteCachedFile( item.uri );
							return true;
						}
						Intent delete = new Intent( "com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						delete.putExtra( "com.pridetia.germanyradio.extra.FROM_URI", item.uri );
						startService( delete );
					}
				}
				break;
				
			default:
				return super.onContextItemSelected( menuItem );
		}
		return true;
	}
	
	// - Main UI builder
	
	@Override public void onCreate( Bundle savedInstanceState )
	{
		// Order matters: the base class sets the layout before views are looked up, the controls
		// stub inflates before buttons are found, and the list exists before the playlist is built
		// and refreshed.
		super.onCreate( savedInstanceState );
		
		// The LocalBroadcastManager is kept for onStart and onStop, which register and unregister
		// receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		
		// - Player
		
		setToolbarTitle( R.string.Radio94788_activity_title );
		
		// The stub inflates radio_controls; NO_ID keeps the stub's own id off the inflated view.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( View.NO_ID );
			// A null inflation result hides the stub so no empty controls area is shown.
			if ( stub.inflate() == null )
				stub.setVisibility( View.GONE );
		}
		
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		if ( stopButton == null )
			stopButton = (ImageButton) findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );
		
		// - List
		
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// audio_main must contain R.id.recycler; the calls below and every later recyclerView use
		// assume it is present.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		// Resolved only when still -1, so a color set earlier is kept.
		if ( themeColor == -1 )
			themeColor = AppUtils.getAccentColor( this );
		
		// - Restore state
		
		boolean showingOrGettingTrackInfo;
		// Every key read here must match the key written in onSaveInstanceState; a missing key
		// gives null, false or 0.
		if ( savedInstanceState != null )
		{
			showingOrGettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = showingOrGettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );
			// A restored pending item means a lookup was running; onPrepareDialog for dialog 3
			// starts it again.
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
				showingOrGettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTitleText( statusText );
			progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
			showingOrGettingTrackInfo = false;
		
		// AutoPlayTrack and fromNotification come from the launch intent; a missing extra gives -1
		// and false.
		Intent startIntent = getIntent();
		boolean fromNotification;
		if ( startIntent != null )
		{
			autoPlayTrack = startIntent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = startIntent.getBooleanExtra( "fromNotification", false );
		}
		else
			fromNotification = false;
		// Auto-play only on a fresh start not opened from a notification; after a rotation the
		// saved state is non-null, so nothing starts again.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		
		// - Playlist
		
		if ( !Radio94788_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Expandable playlists go through the manager; otherwise the list is built at once
			// from the four resource arrays and shown.
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio94788_track_types, R.array.Radio94788_track_files );
			if ( playlistExpandable )
			{
				needRefresh = true;
				// Loading passes a one-day limit normally and 0 when track info was showing or
				// being fetched.
				loadPlaylist( !showingTrackInfo && !showingOrGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
			}
			else
			{
				// build playlist directly from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Radio94788/radio_playlist_464467_504518_94788";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks( this, R.array.Radio94788_track_files, R.array.Radio94788_track_titles,
					R.array.Radio94788_track_descriptions, R.array.Radio94788_track_types );
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is already busy no new request goes out; only a fresh start
			// recomputes expandability, and an expansion in progress shows the spinner again.
			if ( savedInstanceState == null )
				needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Radio94788_track_types, R.array.Radio94788_track_files );
			if ( Radio94788_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}
		
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// - Ads
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		// The rotation is read once here and not updated later.
		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			rotation = display.getRotation();
		
		// -1 makes applyToolbarColor take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor( -1 );
	}
	
	// - Dialogs
	
	@Override protected Dialog onCreateDialog( int id )
	{
		// The activity keeps each created dialog for reuse, so content is filled in
		// onPrepareDialog; removeDialog forces a rebuild.
		switch ( id )
		{
			case 2:
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find the
				// text views and the scroll view inside it.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} ).create();
			case 3:
			{
				// Dialog 3 is an indeterminate spinner shown while a track info task runs.
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel( DialogInterface dialogInterface )
					{
						// Cancelling stops the running task and clears the pending pair, then
						// removes the dialog so it is rebuilt next time.
						if ( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );
				return dialog;
			}
			default:
				return super.onCreateDialog( id );
		}
	}
	
	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides empty ones; dialog 3 starts
	 * the lookup for pendingItem.
	 */
	@Override protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				// An empty or null title falls back to the track_has_no_title string.
				if ( titleText != null )
					titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				// Each section's heading, line and text show only when its field is non-empty;
				// otherwise all three are GONE.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}
				
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumText != null )
						albumText.setVisibility( View.GONE );
				}
				
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearText != null )
						yearText.setVisibility( View.GONE );
				}
				
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastText != null )
						shoutcastText.setVisibility( View.GONE );
				}
				
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						// Posting the scroll waits until the dialog is laid out, since scrollTo on
						// unmeasured content has no effect.
						if ( scrollView != null )
						{
							scrollView.post( new Runnable()
							{
								@Override public final void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
						// Returning here ends preparation; description is the last section.
						return;
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionText != null )
						descriptionText.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == 3 )
		{
			// The item is re-stored as pendingItem by each path so a rotation during the lookup
			// can restart it.
			final AudioItem item = pendingItem;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					// Live streams fetch stream metadata unless the URL is lastFailedUrl, in which
					// case the dialog opens at once with empty metadata.
					if ( shouldLoadUrl( item.uri ) )
					{
						pendingItem = item;
						ShoutcastInfoTask.ResultListener streamListener = new Radio94788$15( this, item );
						ShoutcastInfoTask task = new ShoutcastInfoTask( streamListener );
						pendingTask = task;
						task.execute( new String[] { item.uri } );
						return;
					}
					showStreamTrackInfo( item, ShoutcastInfo.empty() );
					return;
				}
				pendingItem = item;
				TrackInfoCallback trackListener = new Radio94788$16( this, item );
				// Assets open from the playlist folder. Example: folder "music" and URI "a.mp3"
				// give "music/a.mp3"; a null or empty folder gives "a.mp3". Items that are neither
				// live nor asset go to RemoteInfoTask.
				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask( trackListener );
					pendingTask = task;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals( folder ) ? folder + "/" + url : url;
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						return;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if ( handler != null )
						{
							// show what is known about the track without file metadata
							handler.post( new Radio94788$17( this, item ) );
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask( trackListener );
				pendingTask = task;
				task.execute( new String[] { item.uri } );
				return;
			}
			// With no item to look up, for example after recreation, the progress dialog is
			// removed and a toast says no track info was found.
			if ( handler != null )
			{
				handler.post( new Radio94788$18( this ) );
			}
		}
	}
	
	// - Options menu
	
	@Override public boolean onCreateOptionsMenu( Menu menu )
	{
		// The share item is pinned to the toolbar when sharing is enabled and removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		if ( shareEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );
		// The refresh item exists only for expandable playlists; a spinner deferred by
		// showRefreshAction starts as soon as the item is found.
		if ( needRefresh )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// The base class's three-argument variant finishes the menu.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	@Override public boolean onPrepareOptionsMenu( Menu menu ) { return super.onPrepareOptionsMenu( menu ); }
	
	/**
	 * Handled items return true; false sends the item on to the base class, which the shuffle
	 * items always do.
	 */
	@Override public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result;
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so refreshList
				// can restore it afterwards.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
				
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
					break;
				}
				result = false;
				break;
				
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
					break;
				}
				result = false;
				break;
				
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
					break;
				}
				result = false;
				break;
				
			case R.id.share:
			{
				// if playing, say what's playing; otherwise describe the current list item
				String message = "";
				// Uses the service's now-playing text unless it is empty or the no_track
				// placeholder, and appends the URI for a remote current item; with no track, it
				// describes the playlist's current item.
				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) )
						message = getString( R.string.listening_to, nowPlaying );
					AudioItem current = audioService.getCurrentItem();
					if ( current != null && current.isRemote() )
					{
						if ( message.length() > 0 )
							message = message + " ";
						message = message + current.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					message = describeTrack( playlist.getCurrentItem() );
				
				// With no text from either path, the share names the app through listening_to.
				String text = message.length() == 0 ? getString( R.string.listening_to, AppUtils.getAppName( this, themeColor ) ) : message;
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );
				result = true;
				break;
			}
				
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				result = false;
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				result = false;
				break;
				
			case R.id.stop:
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				result = true;
				break;
				
			default:
				result = false;
				break;
		}
		
		if ( !result )
			return super.onOptionsItemSelected( item );
		return true;
	}
	
	// - Ads
	
	@Override public void onDelayedAdLoad()
	{
		// The content ad is reloaded into the same container that onCreate filled.
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	
	// - Lifecycle
	
	@Override protected void onDestroy()
	{
		// cancel any running track info request
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		
		// The service reference is dropped after any running lookup is cancelled; unbinding
		// already happened in onStop.
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * The list position and playback snapshot are saved whenever the screen leaves the foreground.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingInstance = false;
	}
	
	/**
	 * A grant for code 1, 2 or 3 sets that sound for pendingTrackIndex; a denial does nothing
	 * visible, and the pending pair is cleared for every code.
	 */
	@Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For expandable playlists a finished expansion is redone, and a saved list is reloaded with a
	 * one-day limit; other states are left alone.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Radio94788_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
		}
	}
	
	@Override protected void onRestoreInstanceState( Bundle savedInstanceState ) { super.onRestoreInstanceState( savedInstanceState ); }
	
	@Override protected void onResume() { super.onResume(); }
	
	/**
	 * Marks a configuration change so it can be told apart from a real exit; onPause resets it.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise the last
	 * stored value is saved. pendingItem is stored only when non-null.
	 */
	@Override public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if ( pendingItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		outState.putString( "LastBad7Html", lastFailedUrl );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	@Override protected void onStart()
	{
		super.onStart();
		// The preference is read each time the screen starts, so a change made elsewhere takes
		// effect on return.
		playerType = PodcastPreferences.getPlayerType( this );
		
		// bind to the playback service
		if ( !serviceBound && !serviceStarting )
		{
			// serviceStarting guards against a second bind before onServiceConnected arrives; the
			// START action and player type go with the bind intent.
			serviceStarting = true;
			Intent intent = new Intent( "com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.pridetia.germanyradio.extra.PLAYER_TYPE", 3 );
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}
		
		// listen for local broadcasts
		if ( audioReceiver == null )
		{
			// Each receiver is registered only when its field is null, matching onStop, which
			// unregisters and nulls all three.
			IntentFilter filter = new IntentFilter( "com.pridetia.germanyradio.broadcast.STATE_CHANGED" );
			filter.addAction( "com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.pridetia.germanyradio.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.pridetia.germanyradio.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.pridetia.germanyradio.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver( audioReceiver, filter );
		}
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.pridetia.germanyradio.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}
		
		// audioService survives onStop, so this can sync from the old reference before the new
		// connection arrives.
		syncPlayerUi();
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// avoids two writes to the same file.
		if ( playlistExpandable && !Radio94788_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		// Either flag means a bind was issued; unbinding clears both so onStart binds again.
		if ( serviceBound || serviceStarting )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			serviceStarting = false;
		}
		
		// unsubscribe all broadcast listeners
		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find fresh ones, and the title is rewritten
		// on the next sync.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override protected void onToolbarSwatchReady( int toolbarColor, int textColor )
	{
		// -1 means no toolbar color was found, and the controls background keeps its color; the
		// text color is always applied.
		if ( toolbarColor != -1 )
		{
			this.toolbarColor = toolbarColor;
			LinearLayout wrapper = (LinearLayout) findViewById( R.id.music_controls );
			if ( wrapper != null )
				wrapper.setBackgroundColor( this.toolbarColor );
		}
		applyToolbarColor( textColor );
	}
	
	// - Broadcast receivers
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
				"com.pridetia.germanyradio.SetRingtoneService.ERROR".equals( action );
		}
	}
	
	/**
	 * Applies playlist manager results: loaded and expanded lists replace the current one, a
	 * missing file triggers expansion, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			if ( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Checked before playlist is replaced, so it compares the service against the old
				// list; a service with no list counts as using it.
				if ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) )
					serviceUsesPlaylist = true;
				// Repeat is forced OFF on each load, while shuffle comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist loaded = Radio94788_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null )
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist( playlist );
					refreshList();
					// A loaded list is saved again at once; expanded lists are not saved here
					// because expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					if ( serviceUsesPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					syncPlayerUi();
					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
						startBlinking();
				}
				return;
			}
			if ( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved playlist file, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ( "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) )
					serviceUsesPlaylist = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist expanded = Radio94788_PlaylistManager.getCurrentPlaylist();
				if ( expanded != null )
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist( playlist );
					refreshList();
					// The service gets the new instance directly when it was on the old list or
					// had none.
					if ( serviceUsesPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts go on; PLAYLIST_SAVED and unknown actions are ignored.
			if ( !"com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusExtra = intent.getStringExtra( "com.pridetia.germanyradio.PlaylistManager.extra.STATUS" );
				if ( statusExtra != null )
				{
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );
					switch ( status )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent ) {}
	}
	
	/**
	 * Turns service broadcasts into player UI updates for state, position, now-playing text and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist, so this
			// screen does not show another list's progress.
			if ( !isPlayingCurrentPlaylist() )
				return;
			
			if ( "com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.pridetia.germanyradio.extra.STATE" );
				intent.getIntExtra( "com.pridetia.germanyradio.extra.PLAYER_TYPE", 0 );
				// A state name that matches no PlaybackState makes valueOf throw; after any state
				// the rows redraw.
				switch ( AudioService.PlaybackState.valueOf( state ) )
				{
					case Preparing:
						if ( audioService != null )
							setTitleText( audioService.getNowPlayingText() );
						// Preparing already shows the pause button and zeroes the time.
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						break;
						
					case Stopped:
						resetProgress();
						updatePlayPauseButtons( false );
						stopBlinking();
						// A stop blanks the title unless it already shows the no_track
						// placeholder.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTitleText( "" );
						break;
						
					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
						
					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;
						
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			if ( "com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int currentPosition = intent.getIntExtra( "com.pridetia.germanyradio.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( currentPosition );
					setTimeText( TimeFormatter.format( currentPosition ) );
					return;
				}
				int currentPosition = intent.getIntExtra( "com.pridetia.germanyradio.extra.SEEK_POSITION", 0 );
				setTimeText( TimeFormatter.format( currentPosition ) );
				return;
			}
			if ( "com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String newText = intent.getStringExtra( "com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes the placeholder; while the service is stopped, real text is
				// blanked unless the title still shows the placeholder.
				if ( newText == null || newText.length() == 0 )
					newText = getString( R.string.no_track );
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					newText = "";
				setTitleText( newText );
				return;
			}
			// Only ERROR carries a message for the title; TRACK_CHANGED and unknown actions change
			// nothing here.
			if ( !"com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals( action )
				&& "com.pridetia.germanyradio.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra( "com.pridetia.germanyradio.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTitleText( errorMessage );
			}
		}
	}
	
	// - Brings cache states in line with the playlist and the current playback state
	
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio94788 activity;
		
		/**
		 * Walks each playlist item off the UI thread, checking isCancelled each pass. It matches
		 * cache records to files on disk and settings, and with a service also writes the current
		 * item's playback state; the result says whether rows need redrawing.
		 */
		@Override protected final Object doInBackground( Object[] params )
		{
			Playlist list = activity.playlist;
			boolean needUpdateUi = false;
			if ( list != null && activity.audioCacheService != null )
			{
				// Settings are read once, so a change during the walk takes effect on the next
				// run.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null )
				{
					// When the service is on another list, AudioItem.empty() stands as the current
					// item, so isCurrentItem stays false for each row.
					boolean currentIsPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = currentIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String itemUrl = item.uri;
							boolean isCurrentItem = item.isSameAs( currentItem );
							if ( activity.audioCacheService.isTracked( itemUrl ) )
							{
								CacheItem cachedInfo = activity.audioCacheService.getItem( itemUrl );
								if ( cachedInfo.cached )
								{
									// An item marked cached loses the mark when caching is off or
									// its file is gone.
									if ( !( cachingEnabled && activity.isCachedFileAvailable( cachedInfo.fileName ) ) )
									{
										activity.audioCacheService.setInCache( itemUrl, false );
										needUpdateUi = true;
									}
								}
								else if ( cachedInfo.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A finished download not yet marked is marked cached if its
									// file exists; otherwise its state resets to NONE.
									if ( cachingEnabled && activity.isCachedFileAvailable( cachedInfo.fileName ) )
										activity.audioCacheService.setInCache( itemUrl, true );
									else
										activity.audioCacheService.setStatus( itemUrl, CacheItem.CacheState.NONE );
									needUpdateUi = true;
								}
								CacheItem.CacheState itemState = cachedInfo.state;
								// Queued items download only with auto-download enabled and only
								// when downloadable and not a live stream.
								if ( downloadingEnabled && itemState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLiveStream() )
										activity.audioCacheService.downloadFile( item.uri );
								}
								else if ( ( itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING ) && ( !currentIsPlaylist || !isCurrentItem ) )
								{
									// A row still marked playing or streaming that is not the
									// service's current item drops to STOPPED.
									activity.audioCacheService.setStatus( itemUrl, CacheItem.CacheState.STOPPED );
									needUpdateUi = true;
								}
							}
							// The current item takes STREAMING or PLAYING while playing, PAUSED
							// while paused, and is left as is in any other state.
							if ( currentIsPlaylist && isCurrentItem )
							{
								CacheItem.CacheState newState;
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if ( !activity.audioService.isPaused() )
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus( itemUrl, newState );
								needUpdateUi = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback states are not touched.
					int size = activity.playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String itemUrl = item.uri;
							if ( activity.audioCacheService.isTracked( itemUrl ) )
							{
								CacheItem cachedInfo = activity.audioCacheService.getItem( itemUrl );
								// Every path below either continues without change or makes one
								// and marks the UI for redraw.
								if ( cachedInfo.cached )
								{
									if ( cachingEnabled && activity.isCachedFileAvailable( cachedInfo.fileName ) )
										continue;
									activity.audioCacheService.setInCache( itemUrl, false );
								}
								else
								{
									if ( cachedInfo.state != CacheItem.CacheState.DOWNLOADED )
										continue;
									if ( cachingEnabled && activity.isCachedFileAvailable( cachedInfo.fileName ) )
										activity.audioCacheService.setInCache( itemUrl, true );
									else
										activity.audioCacheService.setStatus( itemUrl, CacheItem.CacheState.NONE );
								}
								needUpdateUi = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService cache = activity.audioCacheService;
			}
			// The flag is boxed because the task's result type is Object.
			return new Boolean( needUpdateUi );
		}
		
		@Override protected final void onCancelled() {}
		
		/**
		 * Runs on the UI thread, and rows redraw only when the task was not cancelled and
		 * something changed.
		 */
		@Override protected final void onPostExecute( Object result )
		{
			Boolean needUpdateUi = (Boolean) result;
			if ( !isCancelled() && needUpdateUi && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
