/*
 * Shows a radio station list, binds to an audio playback service and an audio cache service, and
 * keeps the on-screen controls in step with them. On create the playlist is either built at once
 * from resource arrays or requested from a playlist manager service, which loads a saved list, or
 * expands one when none loads, and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback commands are intents sent to the audio service, whose state,
 * position and now-playing text come back through AudioServiceReceiver. onStart binds the service
 * and registers the receivers, and onStop undoes both, so the two must stay paired. Context-menu
 * actions set sounds after storage and settings permission checks, share, fetch track info through
 * two dialogs, or manage cached files.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio94792 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	// Options
	
		private static boolean enabled = true;	
		
		/**
		 * Name handed to the cache service's selectFile as soon as the cache connection is
		 * established.
		 */
		private static final String CacheFileName = "audio_cache.dat";
		/**
		 * File the playlist manager loads from, saves to and saves after expanding into; every
		 * manager intent from this activity carries it.
		 */
		private static final String PlaylistFileName = "Radio94792_playlist.json";

		/**
		 * These flags gate the context-menu entries: with the values set here, the ringtone,
		 * notification and alarm entries are not added, and only the share entry is.
		 */
		private boolean ringtoneEnabled = false;
		private boolean notificationEnabled = false;
		private boolean alarmEnabled = false;
		private boolean shareEnabled = true;
		private boolean shareActionVisible = true;
	
	// Private variables
	
		// Settings
		
			private int toolbarColor;
			
			/**
			 * Last text put in the track title, saved across configuration changes and compared
			 * with the no_track string to decide whether a stopped player should clear the title.
			 */
			private String statusText;
			
			/**
			 * Shared by all instances; isParentReachable asks it whether the parent screen can be
			 * reached.
			 */
			private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

		// Services

			// Audio
			
	    		private AudioService audioService;		// current media service and description of its playlist
	    		/**
	    		 * Registered in onStart and unregistered and nulled in onStop; a null value means
	    		 * registration is still needed.
	    		 */
	    		private AudioServiceReceiver audioServiceReceiver;
	    		
	    		/**
	    		 * Set and cleared by cacheConnection's callbacks.
	    		 */
	    		private boolean cacheBound;
	    		/**
	    		 * Reached only through cacheConnection; the context-menu cache actions fall back
	    		 * to starting AudioCacheService with an intent while this is null.
	    		 */
	    		private AudioCacheService audioCacheService;
	
	    		/**
	    		 * Registered and released in step with audioServiceReceiver.
	    		 */
	    		private SetRingtoneReceiver ringtoneReceiver;
	    		
	    		/**
	    		 * Receives the load, expand, save and error broadcasts that the playlist manager
	    		 * sends after loadPlaylist, expandPlaylist or savePlaylist.
	    		 */
	    		private PlaylistManagerReceiver playlistReceiver;

	    		/**
	    		 * Local broadcast manager used for registering and unregistering every receiver;
	    		 * obtained first thing in onCreate because onStart needs it.
	    		 */
	    		private LocalBroadcastManager broadcastManager;
	    		
	    		/**
	    		 * Cancelled and dropped in onStop; its loop checks for cancellation between items.
	    		 */
	    		private CacheSyncTask cacheSyncTask;

			// Track Info
	    		
	    			private View trackInfoView;

		    		/**
		    		 * Scroll offset of the track info dialog, read from its scroll view in
		    		 * onSaveInstanceState and reapplied by a posted scrollTo when the dialog is
		    		 * prepared again.
		    		 */
		    		int trackInfoScrollY;
		    		
			    	/**
			    	 * Texts shown by the track info dialog; onPrepareDialog hides the heading,
			    	 * line and text of every section whose string is null or empty.
			    	 */
			    	String trackInfoArtist;
					String trackInfoAlbum;
					String trackInfoTitle;
					String trackInfoYear;
					String trackInfoShoutcast;
					String trackInfoDescription;
				
		    		/**
		    		 * Item whose info is being fetched; saved as a parcelable so a configuration
		    		 * change can reopen the wait, and cleared when the fetch ends, is cancelled or
		    		 * fails.
		    		 */
		    		AudioItem pendingTrack;
		    		/**
		    		 * Running info task; cancelled by the wait dialog's cancel listener and by
		    		 * onDestroy.
		    		 */
		    		TrackInfoTask currentTask;
					/**
					 * Compared with a stream's uri by isNewHtml; a live stream whose uri equals it
					 * skips the Shoutcast request.
					 */
					volatile String lastBadHtml;

    	// Views
	    	    
    		protected RecyclerView playlistView;				// RecyclerView for scrolling through the track list
    		/**
    		 * Also used to restore and save the first fully visible row under the listIndex
    		 * preference.
    		 */
    		protected LinearLayoutManager layoutManager;	// LayoutManager used by playlistView
    		
    		/**
    		 * Stays null until onCreateOptionsMenu finds a refresh action; while it is null
    		 * showRefreshSpinner only records that a spinner is wanted.
    		 */
    		private MenuItem refreshMenuItem;
    		
	// Persistent state
		
			private boolean playlistExpandable;
			/**
			 * The value -1 means no color chosen yet; onCreate replaces it with the app accent
			 * color, and it is later passed when asking for the app name.
			 */
			int themeColor = -1;
	    	/**
	    	 * Set when a configuration change retains the instance and cleared again in onPause.
	    	 */
	    	private boolean configChanging;

    // Non-persistent state
    		
    		// Environment
		
				boolean showingTrackInfo;
					
			// General
		
				private int displayRotation = -1;
					
				/**
				 * The activity's copy of the list; it can be a different object from the
				 * service's, so shuffle, index and state changes are pushed to both where needed.
				 */
				private Playlist playlist;						// description of this activity's playlist
				
				/**
				 * Dropped when the cache service disconnects.
				 */
				private CacheLoadTask pendingTask;
				
			// Media playback

		    	private SeekBar progressBar;
				private TextView timeCurrentView;
				private TextView trackTitleView;
								
				private ImageButton playButton, pauseButton, stopButton;
	
				/**
				 * Read from the podcast preferences on every onStart.
				 */
				private PlayerType streamMode = PlayerType.STREAM;
				
    		// Feedback
						
				private Toast toast = null;
				
				/**
				 * Starting colors only; applyThemeColor overwrites both once the toolbar theme or
				 * swatch is known.
				 */
				private int controlColor = -536870913;
				private int textColorAlt = -536870913;
				
		// ---------------------------------------------
		
		private boolean playbackBound = false, bindRequested = false;

	/**
	 * Example: title "Song", artist "A", album "B" and year "1999" give "Song (A, B, 1999)"; with
	 * only the year, "Song (1999)". A web link also gets its path after a space. Without a title
	 * the path alone is used. Without either, "" is returned, so the callers fall back to the
	 * app name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Starts empty so that an item with neither title nor uri gives an empty result the
		// callers can detect.
		String title = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);

			title = item.title;
			// Only the fields present are joined with ", ", so the parentheses never hold leading
			// or doubled separators; e.g. album "B" and year "1999" without an artist give "Song
			// (B, 1999)".
			if (haveArtist || haveAlbum || haveYear)
			{
				title += " (";
				if (haveArtist)
				{
					title += artist;
					if (haveAlbum) title += ", " + album;
					if (haveYear) title += ", " + year;
				}
				else
				{
					if (haveAlbum)
					{
						title += album; 
						if (haveYear) title += ", " + year;
					}
					else
					{
						if (haveYear) title += year;
					}
				}
				title += ")";
			}

			// A remote item also carries its address so a shared message can be opened; e.g. "Song
			// (A)" becomes "Song (A) " followed by the uri.
			if (item.isRemote())
			{
				if (title.length() > 0) title += " ";
				title += item.uri;
			}
		}
		else
		{
			if (item != null)
			{
				String url = item.uri;
				if (url != null && url.length() > 0) title = item.uri;
			}
		}
		// The empty case is returned unformatted so callers can test its length and substitute the
		// app name.
		if (title.length() == 0) return title;
		return getString(R.string.listening_to, title);
	}

	/**
	 * Sound type code and list position waiting on a permission answer; -1 in either means nothing
	 * is pending, and every branch of the permission flow resets both when it ends.
	 */
	private int pendingType = -1, pendingIndex = -1;
	/**
	 * These codes are also used as the permission request codes, which lets
	 * onRequestPermissionsResult tell which sound type the granted request was for.
	 */
	private static final int 
		CODE_SET_AS_RINGTONE = 1,
		CODE_SET_AS_NOTIFICATION = 2,
		CODE_SET_AS_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound only for this code.
	 */
	private static final int
		WRITE_SETTINGS_CALLBACK = 50;
	
	/**
	 * Remembers the request, then either asks for storage write permission (showing an explanation
	 * first when Android says one is due) or, with permission already held, maps the code to a
	 * RingtoneManager type and starts setAsSound at once.
	 */
	private void requestSetAsSound(int type, int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;
		
		// Check for permission to write files
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
		    // Permission is not granted
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
		    {
		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.
		        showConfirmDialog(
		        		getString(R.string.file_save_permission_request), 
		        		new DialogInterface.OnClickListener()
		        		{
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) 
		        			{
		        				// Both dialog buttons share this listener: OK requests the
		        				// permission with pendingType as request code, while Cancel or any
		        				// other button drops the pending request.
		        				switch (which) 
		        				{
		        				case DialogInterface.BUTTON_POSITIVE:
					        		// Permission not granted. Ask the user.
									ActivityCompat.requestPermissions(Radio94792.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
		        					break;

		        				default:
		        					pendingType = -1;
		        					pendingIndex = -1;
		        					break;

		        				case DialogInterface.BUTTON_NEGATIVE:
		        					pendingType = -1;
		        					pendingIndex = -1;
		        					break;
		        				}
		        			}
		        		},
		        		new DialogInterface.OnCancelListener()
		        		{
		        			@Override
		        			public void onCancel(DialogInterface dialog)
		        			{
		    					pendingType = -1;
		    					pendingIndex = -1;
		        			}
		        		}
		        );
		    } 
		    else 
		    {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                type);
		    }
		}
		else
		{
			// Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// code sets nothing but still clears the pending request below.
			switch(type)
			{
			case CODE_SET_AS_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case CODE_SET_AS_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CODE_SET_AS_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}

		return;
	}
	
	/**
	 * Asks the playlist manager to read the saved list file in the background; a file older than
	 * maxAgeMillis can be rejected, and the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Request an async file load
		Intent intent = new Intent(
				"com.pridetia.germanyradio.Radio94792.PlaylistManager.action.LOAD",
				null, 
				this, Radio94792_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PlaylistFileName);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Implementation of ServiceConnection for the AudioService
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
	    {
			// The binder hands over its service reference, and the result can be null, which every
			// use below guards against.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playbackBound = true;
			// The buttons and title are synced before any playlist exchange so they reflect
			// whatever the service is doing right now.
			syncPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Get the rest of the settings out of the service, if it has anything
			if (playlist != null && audioService != null)
			{
				// A service holding a non-empty list of the same identity wins, and its instance
				// replaces ours so index and state are shared; a non-empty different list is left
				// playing untouched; an empty or missing one receives our list.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						// The service already has our playlist
						playlist = svcPlaylist;
						// Player type 3 and auto-resume off are set together every time this
						// activity hands a list to the service.
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				}
				else 
				{
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// A requested track wins over autoPlayOnLoad, and both are cleared so the start
				// happens only once. This needs playlist to be set. If the list is still loading,
				// refreshPlaylistView makes the same decision once it arrives. Either one starts
				// only when the service is stopped, or paused on a different list.
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					return;
				}
				if (autoPlayOnLoad) 
				{
					if (canAutoPlay) playTrack(0);
					autoPlayOnLoad = false;
				}
			}
	    }
	
		@Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	playbackBound = false;
	    }
	};
	/**
	 * The cache service is told which file to use and to preload another as soon as it binds,
	 * before any cache action can reach it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
	    {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.selectFile(Radio94792.CacheFileName);
			audioCacheService.preloadFile("Radio94792_cache.dat");
	    }
	
		@Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	cacheBound = false;
	    	// A pending load task depends on the cache service, so it is abandoned when the
	    	// service goes away.
	    	pendingTask = null;
	    }
	};
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here means the scroll row, playback state and current track survive whatever
		// follows the pause.
		savePlaybackState();
		configChanging = false;		// to support using onRetainNonConfigurationInstance()
	}
	
	/**
	 * Writes the order into both the activity list and the service list, because they can be
	 * different objects, then stores its name under PLAYLIST_MODE, which getPlaylistOrder reads
	 * first when later lists are built or loaded.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
		}

		// Remember the setting
		SharedPreferences prefs = getPrefs();
		// commit writes synchronously, so the order is on disk before any toast appears.
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Inform the user
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	/**
	 * The service gets the mode through its setter and the activity list directly; lists that
	 * arrive later from the playlist manager are reset to OFF by PlaylistManagerReceiver
	 * regardless of what is stored here.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Update the service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Remember the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	/**
	 * Called with a fetch result; the work is posted to handler, which was created with the
	 * activity, so the dialog calls run on the activity's thread.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo scInfo)
	{
		// Clearing the task and pending track first means a later configuration change will not
		// reopen the wait for this track.
		currentTask = null;
		pendingTrack = null;
		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_WAIT_METADATA);
				String info = "";
				// With real stream info the title gains the current song after two line breaks,
				// e.g. "Radio X" and song "Y" give "Radio X", a blank line, then "Y"; the info
				// text lists status, listeners, peak, maximum and bitrate, one per line.
				if (scInfo != null && scInfo != ShoutcastInfo.empty())
				{
					String lineSep = System.getProperty("line.separator");
					trackInfoTitle = scInfo.getSongTitle().length() > 0 ? track.title + lineSep + lineSep + scInfo.getSongTitle() : track.title;
					info = 
						getString(scInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + 
						getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + lineSep +
						getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + lineSep +
						getString(R.string.metadata_max_listeners, scInfo.maxListeners) + lineSep + 
						getString(R.string.metadata_bitrate, scInfo.bitrate);
				}
				else 
				{
					trackInfoTitle = track.title;
				}
				trackInfoShoutcast = info;
				// Artist, album and year are cleared so sections from an earlier track do not
				// reappear; onPrepareDialog hides the empty ones.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				// The wait dialog is removed first, so the next wait starts with a fresh dialog
				// and a fresh fetch in onPrepareDialog.
				showDialog(Radio94792.DIALOG_TRACK_INFO);
				Radio94792.this.isNewHtml(track.uri);
			}
		});
	}
	/**
	 * The OK and Cancel buttons share okListener, which tells them apart by the button code, while
	 * cancelListener covers the back key and outside touches.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Radio94792.this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	private void updatePlayPauseButtons(boolean showPlay)
	{
		// Pause replaces play only when the caller reports playback and the service is playing
		// this activity's list; otherwise play is shown.
		boolean showPause = showPlay && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml; a null uri always gives false.
	 */
	private boolean isNewHtml(String newHtml)
	{
		if (newHtml != null && !newHtml.equals(lastBadHtml))
		{
			return true;
		}
		return false;
	}
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// A single Toast is created lazily and reused, so each new message replaces the text
			// of the one before.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}		
	}
	/**
	 * Stores the pending sound, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult continues through requestSetAsSound only if writing became
	 * allowed.
	 */
	private void requestSettingsPermission(int type, int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which) 
						{
						default:
	    					pendingType = -1;
	    					pendingIndex = -1;
							break;

						case DialogInterface.BUTTON_NEGATIVE:
	    					pendingType = -1;
	    					pendingIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
			        		// Permission not granted. Ask the user.
							Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							writeSettingsIntent.setData(Uri.parse("package:com.pridetia.germanyradio"));
							startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_CALLBACK);
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}
	/**
	 * The view is looked up lazily because onStop nulls some cached views and the controls come
	 * from a stub.
	 */
	private void setTimeText(String currentTimeString)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current); 
		if (timeCurrentView != null) timeCurrentView.setText(currentTimeString);
	}
    /**
     * A color of -1 means take the text color of the toolbar theme; if that theme attribute does
     * not resolve, controlColor keeps its previous value.
     */
    private void applyThemeColor(int color)
    {
    	// If the color is -1, use the toolbar theme's color
    	if (color == -1) 
    	{
    		int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    		if (toolbarThemeId != 0)
    		{
    			color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarThemeId));
    			this.controlColor = color;
    		}
    	} 
   		else this.controlColor = color;

		// The secondary text color defaults to the control color and is replaced by the theme's
		// secondary color when the toolbar theme resolves.
		textColorAlt = controlColor; 
		int textStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (textStyleId != 0)
		{
			textColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, textStyleId), controlColor);
		}

    	// Play, pause and stop icons are tinted and the title and time texts colored with the same
    	// control color, so the controls match the toolbar.
    	ImageView icon = null;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(controlColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(controlColor);

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
	/**
	 * Needs mounted external storage, a playlist, a valid index and a track that is not a live
	 * stream, and for ringtones a phone radio; each failed check shows a long toast and stops.
	 */
	private void setAsSound(int index, int soundType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						return;
					}

					// The actual file work happens in SetRingtoneService, which gets the item, the
					// playlist folder and the RingtoneManager type.
					Intent intent = new Intent(
							this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", 
							playlist.folder);
					intent.putExtra(
							"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					this.startService(intent);						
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

    private void setTrackTitle(String title)
    {
    	statusText = title;
    	if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title); 
    	if (trackTitleView != null) trackTitleView.setText(title);
    }
	/**
	 * Moves the list cursor, then checks the item through the adapter; nothing is sent unless both
	 * the item and the service exist.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			// The play intent is sent as a started-service command carrying the chosen index,
			// after the service has been given this list.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes syncPlaybackUi fetch the now-playing text
			// again, since it only sets the title when that view is null.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and the
			// connection callback then syncs the UI.
			if (!playbackBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}
	private String getSoundTypeName(int soundType)
	{
		int typeId = 0;
		switch(soundType)
		{
		default:
			// Only the alarm, notification and ringtone types have names; setAsSound passes
			// nothing else, and any other value throws.
			throw new IllegalArgumentException("Invalid type: " + soundType);

		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		}
		return getString(typeId);
	}
    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
    	return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Start a PlaylistManager service to expand the playlist
	 */
	private void expandPlaylist()
	{
		// Expansion turns the resource arrays into a full list in the manager service; the reply
		// arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(
				"com.pridetia.germanyradio.Radio94792.PlaylistManager.action.EXPAND", 
				null, 
				this.getApplicationContext(), Radio94792_PlaylistManager.class);
		// The shell list carries the path, stored order, repeat off and owner class; it is put in
		// the manager's shared slot before the intent starts, because the manager works on that
		// slot.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio94792/" + "radio_playlist_464467_504518_94792";		// relative path to files
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio94792_PlaylistManager.setCurrentPlaylist(newPlaylist);
		
		// The manager receives resource array ids rather than the strings, and is told to save the
		// expanded list under PlaylistFileName.
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94792_track_files);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94792_track_titles);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94792_track_descriptions);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94792_track_types);			
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PlaylistFileName);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);		// we need to save it after expanding
		startService(intent);
		
		// Put a refresh spinner in the action bar
		showRefreshSpinner();
	}

	/**
	 * Refresh the playlist view
	 */
	private void refreshPlaylistView()
	{
		// Nothing is done before the view exists.
		if (playlistView == null) return;

		// The first call attaches a new adapter; later calls only swap the list into the existing
		// one.
		if (playlistView.getAdapter() == null)
		{
			// Fill in the list
			playlistView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist,
							R.layout.audio_list_row_radio94792));
		}
		else
		{
			PlaylistAdapter plAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (plAdapter != null) 
			{
				plAdapter.setPlaylist(playlist);
			}
		}

		// listIndex comes from the activity's own preferences, written by savePlaybackState, and
		// defaults to the top row.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		// Autoplay waits for both a list and a service; whichever of this method and the
		// connection callback sees both first starts playback.
		if (playlist != null && audioService != null)
		{
			// A requested track is played only if the service is stopped, or paused on another
			// list; either way the request is consumed.
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() 
						|| 
					(audioService.isPaused() && !isServicePlaylist)
						)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With neither request pending there is nothing to start.
				if (!autoPlayOnLoad) return;

				// See if our audioService is playing our playlist
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() 
						|| 
					(audioService.isPaused() && !isServicePlaylist)
						)
				{
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}
	
    /**
     * A shared file named after the audio activity holds the shuffle and repeat modes; the scroll
     * row and playback state go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The order stored under PLAYLIST_MODE comes first. Without one, falls back to the current
     * playlist's order, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
    	Playlist.ShuffleMode order = null;
    	SharedPreferences prefs = getPrefs();
    	String storedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    	// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
    	if (storedOrder != null) order = Playlist.ShuffleMode.valueOf(storedOrder);
		if (order == null)
		{
			if (playlist != null) order = playlist.shuffleMode;
			else if (audioService != null) order = audioService.getShuffleMode();
			else order = Playlist.ShuffleMode.SEQUENTIAL;				// default
		}
		return order;
    }
    /**
     * Nothing is written while the layout manager is missing.
     */
    private void savePlaybackState()
    {
    	// Save the number of the topmost visible row
    	if (layoutManager != null)
    	{
    		// NO_POSITION, which occurs while no row is fully visible, is stored as row 0.
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
    		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null) 
    		{
    			SharedPreferences.Editor prefsEditor = prefs.edit();
    			if (prefsEditor != null)
    			{
    				prefsEditor.putInt("listIndex", listIndex);

    				// Playback state and current index are stored only with a list present.
    				if (playlist != null) 
    				{
    					prefsEditor.putString("playerState", playlist.playbackState.name());
    					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				prefsEditor.commit();
    			}
    		}
    	}
    }
    /**
     * True only when the service is bound, a list exists and the service holds the same list; it
     * does not check whether sound is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	boolean isPlaying = false;
    	if (audioService != null)
    	{
    		isPlaying = false;
    		if (playlist != null)
    		{
        		isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    		}
    	}
		return isPlaying;
    }
	/**
	 * Before Android M every app may write system settings, so the check only runs from that
	 * version on.
	 */
	private boolean canWriteSettings()
	{
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			success = Settings.System.canWrite(this);
		}
		return success;
	}
	private boolean hasTelephony()
	{
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE gives
		// false.
		hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Remembers a wanted spinner while the refresh menu item does not exist yet;
	 * onCreateOptionsMenu replays it and onSaveInstanceState keeps it.
	 */
	private boolean refreshSpinning;
	/**
	 * True when the list is expandable, which makes onCreateOptionsMenu keep the refresh action.
	 */
	private boolean refreshNeeded;
	/**
	 * Expanding the action view is what shows the spinner.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null) 
		{
			MenuItemCompat.expandActionView(refreshMenuItem); 
			refreshSpinning = false;
		}
		else refreshSpinning = true;
	}
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Blinking the time view marks a paused track.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null) blinkTimer.start();
	}
	/**
	 * The view is forced visible when blinking stops, since the blinker may have left it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Resets both the seek bar and the time text to zero.
	 */
	private void resetProgress()
	{
		if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Synchronize the Activity button/title UI with the service
	 */
	private void syncPlaybackUi()
	{
		// Only acts while the service plays this activity's list, so another list's state never
		// reaches these controls.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is only replaced when its view was dropped, as playTrack and onStop
				// do.
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String timeString = "0:00";
				// The service reports -1 for an unknown position, shown as "0:00".
				if (position != -1)
				{
					timeString = TimeFormatter.format(position);
				}
				setTimeText(timeString);
				// The progress updater is started one second later and keeps rescheduling itself
				// while playback continues.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying()); 
		}
	}
	private void savePlaylist()
	{
		// Request an async file save
		Intent intent = new Intent(
				"com.pridetia.germanyradio.Radio94792.PlaylistManager.action.SAVE",
				null, 
				this, Radio94792_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PlaylistFileName);
		// The manager saves whatever is in its shared slot, so the slot must hold this list before
		// the intent starts.
		Radio94792_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hand a freshly loaded playlist to the service, keeping the service's current track where possible
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Compares with the activity's playlist field, which both receiver callers have already
		// set to newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's list does not match, only a list of the same identity keeps
				// its position; a different list leaves the service untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					// Get its track number, if it is still valid
					int nextTrack = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if it still points at the item
					// being played; otherwise the item is looked up in the new list, first as an
					// item and then by uri, e.g. index 4 naming a different song leads to a
					// search.
					if (nextTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(nextTrack), audioService.getCurrentItem()))
					{
						// Otherwise look up the song the service is playing
						AudioItem now = audioService.getCurrentItem();
						if (now != null)
						{
							nextTrack = newPlaylist.indexOf(now);
							if (nextTrack == -1) 
							{
								nextTrack = newPlaylist.indexOfUri(now.uri);
							}
						}
						else
						{
							nextTrack = -1;
						}
					}
					
					// If we have a valid song, set the track number on our activity playlist. 
					if (newPlaylist.isValidIndex(nextTrack))
					{
						// An index of -1 or one past the end leaves the new list's own index
						// unchanged.
						newPlaylist.setCurrentIndex(nextTrack);
					}
				}
				newPlaylist.playbackState = audioService.getState();		// in case it's bookmarked as Playing or Paused
			}
			// The service always ends up with the new list once it gets here, whether or not it
			// held one before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// First call in activity lifecycle
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The broadcast manager is fetched early because onStart registers receivers with it.
    	super.onCreate(savedInstanceState);

    	broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Radio94792_activity_title);
	
	    // Overlay the Play/Pause buttons and Track Title area
    	ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
     	// The radio controls are inflated into the stub; setInflatedId with NO_ID lets the
     	// inflated view keep the id from its own layout.
     	if (musicStub != null)
     	{
     		musicStub.setLayoutResource(R.layout.radio_controls);
     		musicStub.setInflatedId(View.NO_ID);
     		View inflatedView = musicStub.inflate();
     		if (inflatedView == null)
     		{
     			musicStub.setVisibility(View.GONE);
     		}
     	}
        
        // Play, pause and stop route to onClick in this activity.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

    	// Create and set the list adapter
		playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		// The list layout manager is kept in a field so the scroll row can be saved and restored.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
    	// Only an unset color, -1, is replaced.
    	if (themeColor == -1) themeColor = AppUtils.getAccentColor(this);
    	
    	// Load state for an instance returning from a configuration change
       	boolean haveInstanceState = (savedInstanceState != null); 
    	boolean wantTrackInfo = false;
    	// On a configuration change the track info state is restored; a dialog that was open or a
    	// fetch that was pending makes wantTrackInfo true.
    	if (haveInstanceState)
    	{
    		// Set all of the track info for a configuration change
    		wantTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		// The bundle keys must match those written in onSaveInstanceState exactly.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingTrack != null) wantTrackInfo = true;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		// The saved status text is put back in the title at once.
    		if (statusText != null) setTrackTitle(statusText);
    		refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

    	// See if this was an external activation (from a notification, etc.)
    	boolean continuePlaying = false;
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// A caller can ask for a specific track; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			continuePlaying = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track happens only on a fresh start that is not from a
		// notification, e.g. a rotation or a notification tap leaves playback as it was.
		autoPlayOnLoad = !haveInstanceState && !continuePlaying;

    	// Refresh the track list
		if(Radio94792_PlaylistManager.isLoading(this))
    	{
			// While the manager is already busy no second request is sent; expandability is only
			// worked out on a fresh start, because a restored bundle already holds it.
			if (!haveInstanceState) 
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio94792_track_types, 
						R.array.Radio94792_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio94792_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
    	}
    	else
    	{
	        // An expandable list is loaded through the manager; otherwise it is built here from
	        // the resource arrays and shown at once.
	        playlistExpandable = 
	        	Playlist.isExpandable(
	        			this,
	        			R.array.Radio94792_track_types, 
	        			R.array.Radio94792_track_files);

	        if (playlistExpandable)
	        {
        		refreshNeeded = true;
				// Reopening track info passes 0 as the maximum age instead of one day.
				loadPlaylist(showingTrackInfo || wantTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);	// If it's older than 24 hours, expire it
	        }
	        else
	        {
				// Build our playlist in this thread.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio94792/" + "radio_playlist_464467_504518_94792";				// relative path to files
				// addTracks returns the builder, which is kept for the remaining settings.
				expander = expander.addTracks(
						this, 
			    	    R.array.Radio94792_track_files,
			    	    R.array.Radio94792_track_titles,
			    	    R.array.Radio94792_track_descriptions,
			    	    R.array.Radio94792_track_types
				    	);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
	    		refreshPlaylistView();
	        }
    	}

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));       
        	
	    // Remember the display rotation
	    Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    // The rotation is kept only when a display is returned.
	    if (display != null) displayRotation = display.getRotation();
	    
	    // -1 asks applyThemeColor for the toolbar theme's text color until the toolbar swatch
	    // supplies another.
	    applyThemeColor(-1);		// set default theme color
    }

	/**
	 * -1 means no requested track; it is set from the launching intent and cleared after one play
	 * decision.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set only in onCreate and cleared after the first play decision, so autoplay happens at most
	 * once per creation.
	 */
	private boolean autoPlayOnLoad;

	/**
	 * Triggered by loading, saving or expanding a playlist
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    { 
    	@Override 
    	public void onReceive(Context context, Intent intent)
    	{ 
    		String action = intent.getAction();
    		// Loaded: the new list replaces the activity's, has its repeat and shuffle reset, is
    		// synced with the service, shown, and saved again.
    		if ("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
    			boolean playlistWasActive = false;
    			// Whether the service was on our list is decided before the list is replaced; a
    			// service with no list counts as ours.
    			if (audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
    			{
    				playlistWasActive = true;
    			}

    			// Loaded lists always start with repeat off, while the order comes from the stored
    			// preference.
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

    			// Save the new list
	    		Playlist newPlaylist = Radio94792_PlaylistManager.getCurrentPlaylist();
	    		if (newPlaylist != null)
	    		{
	    			playlist = newPlaylist;
	    			
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			
	    			// Also sync the service Playlist if it exists
	    			syncServicePlaylist(playlist);
	    			
	    			refreshPlaylistView();

	    			savePlaylist();
	    			// A service that was on our list, or on none, takes the new list even if
	    			// syncServicePlaylist returned early.
	    			if (playlistWasActive)
	    			{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	    			}
	    			// A paused track resumes blinking once the new list is in place.
	    			syncPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
	    		}
    		}
    		else if ("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    		{
    			// No usable saved list, so the full list is built from the resource arrays.
    			expandPlaylist();
    		}
    		else if ("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    		{
				// Expanded: the same swap as a load, but without saving again, since the expand
				// request already asked the manager to save.
				boolean playlistWasActive = false;
    			if (audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
    			{
    				playlistWasActive = true;
    			}

    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

    			// Save the new list
	    		Playlist newPlaylist = Radio94792_PlaylistManager.getCurrentPlaylist();
	    		if (newPlaylist != null)
	    		{
	    			playlist = newPlaylist;
	    			
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			
	    			// Also sync the service Playlist if it exists
	    			syncServicePlaylist(playlist);
	    			
	    			refreshPlaylistView();

	    			if (playlistWasActive)
	    			{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	    			}
	    		}

				// The spinner stops even when no list came back.
				hideRefreshSpinner();
    		}
    		else if ("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    		{
    			
    		}
    		else if ("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.ERROR".equals(action))
    		{ 
    			String statusCode = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
    			if (statusCode != null)
    			{
    				// valueOf throws IllegalArgumentException for a name that is not a
    				// PlaylistStatus constant, so the STATUS extra must be an exact enum
    				// name.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
    				// Only an expansion error acts, by stopping the spinner; load and save errors
    				// are ignored.
    				switch(status)
    				{
    				default:
    					break;
    					
    				case ERROR_SAVING:
       					break;

    				case ERROR_LOADING:
       					break;

    				case ERROR_EXPANDING:
    					hideRefreshSpinner();
    					break;
    				}
    			}
    		} 
        } 
    }
	/**
	 * Update our UI as our service reports playback events
	 */
    public class AudioServiceReceiver extends BroadcastReceiver
    { 
    	@Override 
    	public void onReceive(Context context, Intent intent)
    	{ 
    		// Every broadcast is ignored unless the service is playing this activity's list.
    		String action = intent.getAction(); 

    		// If this doesn't have to do with the playlist our service's playing, ignore it
    		if (isPlayingCurrentPlaylist())
    		{
	    		if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
	    		{
	    			String playerStateName = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
	    			intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0); 
	    			// The state extra must name a PlaybackState constant exactly; valueOf throws
	    			// on null or an unknown name.
	    			AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
	    			switch (playerState)
	    			{
	    			default:
	    				break;
	    				
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Stopping resets the progress and clears the title unless it already shows
					// the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's now-playing text and zero time, and shows
					// pause while loading.
					case Preparing:
						// Show "loading" but keep the current time field
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) progressBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
	    			}
	    			// Row indicators depend on the playback state, so every state change redraws
	    			// the list.
	    			RecyclerView.Adapter adapter = playlistView.getAdapter();
	    			if (adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
	    		{
					// The seek bar is nulled in onStop and looked up again only by resetProgress,
					// so position updates fall back to the time text alone.
					if (progressBar != null)
					{
		    			int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						String mmss = TimeFormatter.format(position);
						setTimeText(mmss);
					}
					else 
					{
		    			int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
						String mmss = TimeFormatter.format(position);
						setTimeText(mmss);
					}
				}
	    		else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    		{
	    			String text = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
	    			// An empty text shows no_track; a non-empty text that arrives while stopped
	    			// blanks the title unless the title already reads no_track, e.g. a stopped
	    			// player with "Radio X" shown gets an empty title.
	    			if (text == null || text.length() == 0) 
	    			{
	    				text = getString(R.string.no_track);
	    			}
	    			else
	    			{
	    				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
	    				{
	   	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	   	    				{
	   	    					text = "";			// ignore
	   	    				}
	    				}
	    			}
	    			setTrackTitle(text);
	    		}
	    		else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action))
	    		{

	    		}  
	    		else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action))
				{
	    			// Errors are shown in the title area rather than as a toast.
	    			String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
	    			if (errorMessage != null)
	    			{
	    				setTrackTitle(errorMessage);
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
    		// Both ringtone results are received but lead to no UI change.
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
		}
    }

	@Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Radio94792_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
    protected boolean isParentReachable()
	{
		// The check is made through the shared helper with the "material" name.
		return activityHelper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Continue setting a sound once the storage permission request is answered
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String permissions[], 
			int[] grantResults) 
	{
	    // The request code is the CODE_ value stored as pendingType, so each case knows the sound
	    // type while pendingIndex gives the track; an empty result array means the request was
	    // cancelled.
	    switch (requestCode) 
	    {
	        case CODE_SET_AS_ALARM: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	// Permission was granted.
	            	setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
	            } 
	    		break;
	        }
	        case CODE_SET_AS_NOTIFICATION: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	// Permission was granted.
	            	setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	            } 
	    		break;
	        }
	        case CODE_SET_AS_RINGTONE: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	// Permission was granted.
	            	setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	            } 
	    		break;
	        }
	        default:
	        	super.onRequestPermissionsResult(
		        	requestCode,
		        	permissions, 
		        	grantResults);
	    }
	    // The pending request is cleared whatever the answer, so a later grant cannot reuse it.
	    pendingType = -1;
	    pendingIndex = -1;
	}
	
	/**
	 * Called when a launched activity returns, allowing us to check the result
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Once writing settings is allowed the request restarts through requestSetAsSound, which
		// still checks storage permission; without it the request is dropped.
		if (requestCode == WRITE_SETTINGS_CALLBACK)
		{
			if (canWriteSettings())
			{
				// If we still need to apply a sound, do it now
				if (pendingType != -1 && pendingIndex != -1)
				{
					requestSetAsSound(pendingType, pendingIndex);
				}
			}
			else
			{
				// Don't apply the sound
				pendingType = -1;
				pendingIndex = -1;
			}
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Options menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Get an inflater and expand/add the icons
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is shown if there is room, otherwise removed from the menu.
		if (shareActionVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable lists, and a spinner requested before the
		// menu existed is replayed here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and menu with a false flag.
		boolean inflated = super.onCreateOptionsMenu(inflater, menu, false);
		return inflated;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
    	// This action always answers with a no-current-track toast.
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		return true;

    	case R.id.refresh:
    		{
	    		// The scroll row is saved before the list is rebuilt by expansion.
	    		savePlaybackState();
	    		expandPlaylist();
	    		getAnalyticsEventName();
	    		getActivityTitleForAnalytics();
	    		return true;
    		}
	    	
		case R.id.share:
			String message = "";
			// A service with a current track supplies the message from its now-playing text,
			// skipping the no_track placeholder, plus the address of a remote item.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String songName = audioService.getNowPlayingText();
				if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) message = getString(R.string.listening_to, songName);
				AudioItem playing = audioService.getCurrentItem();
				if (playing != null && playing.isRemote())
				{
					if (message.length() > 0) message += " ";
					message += playing.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Share the playlist's current song
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			// With no track at all, the message names the app instead, e.g. "listening to"
			// followed by the app name.
			if (message.length() == 0) message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent); 
			return true;
			
    	case R.id.stop:
    		if (audioService != null)
    		{
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		return true;

    	case R.id.repeat_mode_off:
    		// Repeat choices are consumed only when a list exists; otherwise they fall through to
    		// the base class like the shuffle choices.
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			return true;
    		}
    		break;
    		
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			return true;
    		}
    		break;
    		
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			return true;
    		}
    		break;

    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;

    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;

	    default:
	    	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	// Button Click Handler
		
		@Override
		public void onClick(View view)
		{
			// Commands go to the service as started-service intents built from its own action
			// names and class.
			if (view != null)
			{
				int id = view.getId();
				if (id == R.id.play)
				{
					if (audioService != null) 
					{
						// Play hands this activity's list to the service first, then resumes at
						// the list's current index, or 0 with no list.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent playIntent = 
							new Intent(
									audioService.getPlayAction(), 
									null, 
									this, 
									audioService.getClass());
						playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
						this.startService(playIntent);
				    	getAnalyticsEventName();
				    	getActivityTitleForAnalytics();
					}
				}
				else if (id == R.id.pause)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				else if (id == R.id.stop)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				else if (id == R.id.prev)
				{
					// Previous and next go to the service only when it is playing this list;
					// otherwise only the list cursor moves and the rows are redrawn.
					if (isPlayingCurrentPlaylist()) 
					{
						this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = playlistView.getAdapter();
			    			if (adapter != null) adapter.notifyDataSetChanged();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.next)
				{
					if (isPlayingCurrentPlaylist()) 
					{
						this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = playlistView.getAdapter();
			    			if (adapter != null) adapter.notifyDataSetChanged();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.indicator_shuffle)
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored order,
					// not the list's field.
					Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
			    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
			    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else if (id == R.id.indicator_repeat)
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list
					// it starts from OFF.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatMode)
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
		}
		
    /**
     * Play a track when it is selected by the user
     */
    @Override
    public void onItemClick(int position)
    {
		// Negative positions, as the adapter may report for a row no longer present, are ignored.
		if (position < 0) return;
		
		// Send a play command to the service			
		this.playTrack(position);			
    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
    }

	/**
	 * Set up the context menu when the user touches and holds on an item
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry encodes its action in the group id and the row in the item id;
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) 
		{
			AudioItem item = playlist.getItem(position);
			if (item != null) 
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is track info, available for every valid item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);			
			}
			else
			{
				// Show a generic title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled)
			{
				if (hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Handle the context menu commands
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) 
    {
    	// Switch on which group it's in
        int itemId = menuItem.getItemId();
        // The item id is the row position set in onCreateTrackContextMenu.
        if (itemId != -1) 
        {
        	int position = menuItem.getItemId();
	        // Any known group returns true even when its action did nothing, because each break
	        // leads to the final return true; only unknown groups reach the base class.
	        switch (menuItem.getGroupId()) 
	        {
	        	case 1:				// ringtone
	        		{
		        		if (ringtoneEnabled)
		        		{
		        			// Writing system settings is checked first; the storage check then
		        			// happens in requestSetAsSound.
		        			if (canWriteSettings())
		        			{
			            		requestSetAsSound(CODE_SET_AS_RINGTONE, position);
		        			}
		        			else
		        			{
		        				requestSettingsPermission(CODE_SET_AS_RINGTONE, position);
		        			}
		            		return true;	
		        		}
	        		}
	        		break;
	        		
	        	case 2:				// notification
	        		{
		        		if (notificationEnabled)
		        		{
		        			if (canWriteSettings())
		        			{
			            		requestSetAsSound(CODE_SET_AS_NOTIFICATION, position);
		        			}
		        			else
		        			{
		        				requestSettingsPermission(CODE_SET_AS_NOTIFICATION, position);
		        			}
		            		return true;
		        		}
	        		}            		
	        		break;
	        		
	        	case 3:				// alarm
	        		{
		        		if (alarmEnabled)
		        		{
		        			if (canWriteSettings())
		        			{
			            		requestSetAsSound(CODE_SET_AS_ALARM, position);
		        			}
		        			else
		        			{
		        				requestSettingsPermission(CODE_SET_AS_ALARM, position);
		        			}
		            		return true;
		        		}
	        		}            		
	        		break;

	        	case 4:				// share
	        		{
		        		if (shareEnabled)
		        		{
		        			Intent intent = null;
		        			if (playlist != null)
		        			{
		        				AudioItem item = playlist.getItem(position);
		        				if (item != null)
		        				{
		    		    			// An item with neither title nor uri gives an empty message,
		    		    			// replaced by the app name.
		    		    			String message = buildNowPlayingText(item);
		    			    		if (message.length() == 0) message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
		    		    			intent = new Intent(Intent.ACTION_SEND);
		    						intent.setType("text/plain");
		    						intent.putExtra(Intent.EXTRA_TEXT, message);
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
		        			if (intent != null)
		        			{
		        				startActivity(intent); 
			            		return true;
		        			}
		        		}
	        		}            		
	        		break;

	        	case 6:				// track info
	        		{
	        			if (playlist != null)
	        			{
		        			AudioItem item = playlist.getItem(position);
		        			if (item != null)
		        			{
		        				item.type.isLiveStream();
		        	    		// The pending track must be set before the wait dialog is shown,
		        	    		// because onPrepareDialog reads it to start the fetch.
		        	    		pendingTrack = item;
		            			showDialog(DIALOG_WAIT_METADATA);
		            		}
		        		}
		        		return true;
	        		}

	        case 11:		// play cached
	        case 12:		// cache
	        	{
		        	if (playlist != null)
		        	{
		        		AudioItem item = playlist.getItem(position);
		        		// Cache actions only apply to downloadable items that are not live
		        		// streams.
		        		if (item != null && item.isDownloadable())
		        		{
		        			if (!item.type.isLiveStream())
		        			{
			        			if (menuItem.getGroupId() == 11)
			        			{
			                    	// Create a unique ID
			        				int requestId = IdGenerator.next();
			
			        		        Playlist pl = playlist;
			    					String title = item.title;
			
			    			    	// Set up the intent to start the player immediately when the cache download completes
			    					Intent playIntent = 
	    								new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
			    					playIntent.putExtra(
			    							"com.pridetia.germanyradio.extra.TRACK_INDEX", 
			    							position);
			    					playIntent.putExtra(
			    							"com.pridetia.germanyradio.extra.PLAYER_TYPE", 
			    							3);
	
			    					// The play intent carries the list id, manager prefix, title
			    					// and a pending load intent, so the service can start playback
			    					// from scratch once the download finishes.
			    					if (pl != null) playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", pl.id);
			    					
			    					playIntent.putExtra(
			    							"com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", 
			    							Radio94792_PlaylistManager.getActionPrefix());
			    					if (title != null && !title.isEmpty()) playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
			
			    					Intent playlistIntent = Radio94792_PlaylistManager.createLoadIntent(this, PlaylistFileName);
			    		        	playIntent.putExtra(
		    		        			"com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", 
			        		        	PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
			    					
			        		        // Convert it to a pending intent and run the startup request
			    					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
			    					if (pendingPlayIntent != null)
			    					{
			    						// A bound cache service is called directly; otherwise the
			    						// service is started with the same data as intent extras.
			    						if (audioCacheService != null) 
			    						{
			    			    			audioCacheService.download(item.uri, false, true, pendingPlayIntent);
			    						}
			    						else
			    						{
			    			        		Intent startCacheService = new Intent(
			    			        			"com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			    			        		startCacheService.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item.uri);
			    			        		startCacheService.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
			    			        		startCacheService.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
			    			        		this.startService(startCacheService);
			    						}
			    						getAnalyticsEventName();
			    						getActivityTitleForAnalytics();
			    						return true;
			    					}
			    					else
			    					{
			    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    						return true;
			    					}
			        			}
			        			else
			        			{
			        				// Download without playing
			        				AudioCacheService svc = this.audioCacheService;
			        				// Group 12 downloads without autoplay.
			        				if (svc != null)
			        				{
				        				svc.downloadFile(item.uri);
				        				return true;
			        				}
			        				else
			        				{
				        				Intent cacheIntent = 
			        						new Intent(
			        								"com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", 
			        								null, 
			        								this.getApplicationContext(), 
			        								AudioCacheService.class);
				        				cacheIntent.putExtra(
			        						"com.pridetia.germanyradio.extra.FROM_URI", 
			        						item.uri);
		        						cacheIntent.putExtra(
		        								"com.pridetia.germanyradio.extra.AUTOPLAY", 
		        								false);
		        						this.startService(cacheIntent);
		        						return true;
			        				}
			        			}
		        			}
		        		}
		        	}
	        	}
	        	break;

	        	case 13:			// remove cached
	        		{
	        			if (playlist != null)
	        			{
	        				AudioCacheService svc = this.audioCacheService;
	        				if (svc != null)
	        				{
		        				AudioItem track = playlist.getItem(position);
		        				if (track != null)
		        				{
		        					// Group 13 cancels the item's download through the bound cache
		        					// service only.
		        					svc.cancelDownload(track.uri);
		        					return true;
		        				}
	        				}
	        			}
	        		}
	        		break;

				// Groups 14 and 15 both play the chosen row.
				case 14:
				case 15:
					this.playTrack(position);
					getAnalyticsEventName();
			    	getActivityTitleForAnalytics();
					return true;
					
	        	case 16:			// Pause only when this track is playing
	        		{
						if (audioService != null && playlist != null)
						{
			    			// See if our service is playing this song
			    			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
			    			// Pause and stop act only on the row the service is currently playing
			    			// from this list.
			    			if (playing && playlist.isCurrentIndex(position))
			    			{
			    				audioService.playerType = 3;
			    				audioService.setAutoResume(false);
								Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    				startService(svcIntent);
			    				return true;
			    			}
						}
	        		}
	        		break;

	        	case 17:			// Stop only when this track is playing
	        		{
						if (audioService != null && playlist != null)
						{
			    			// See if our service is playing this song
			    			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
			    			if (playing && playlist.isCurrentIndex(position))
			    			{
			    				audioService.playerType = 3;
			    				audioService.setAutoResume(false);
			        			Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        			startService(svcIntent);
			    				return true;
			    			}
						}
	        		}
	        		break;
	        		
	        	case 18:			// Stop and Erase.  Use the service if it's playing this track.
	        		{
						if (audioService != null && playlist != null)
						{
							boolean erased = false;

			    			// See if our service is playing this song
			    			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
			    			// On the playing row the service also resets its position; otherwise
			    			// only the cache progress is reset, which needs the cache service.
			    			if (playing && playlist.isCurrentIndex(position))
			    			{
			    				audioService.playerType = 3;
			    				audioService.setAutoResume(false);
			    				audioService.resetPosition();
			    				if (audioCacheService != null)
			    				{
			    		    		audioCacheService.setProgress(playlist.getUrl(position), 0);
			    				}
			    				erased = true;
			    			}
			    			else if (audioCacheService != null)
			    			{
			    	    		audioCacheService.setProgress(playlist.getUrl(position), 0);
			    	    		erased = true;
			    			}
			    			
			    			// The rows are redrawn only after an erase.
			    			if (erased)
			    			{
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) 
								{
									adapter.notifyDataSetChanged(); 
									return true;
								}
			    			}
						}
	        		}
	        		break;

	        	case 19:			// delete file from cache and reset status
	        		{
	        			if (playlist != null)
	        			{
	        				AudioItem item = playlist.getItem(position);
	        				if (item != null)
	        				{
	        					// Group 19 deletes the cached file, directly or through a DELETE
	        					// intent to the cache service.
	        					if (audioCacheService != null)
	        					{
	        						audioCacheService.deleteCachedFile(item.uri);
	        						return true;
	        					}
	        					else
	        					{
	        						Intent svcIntent = new Intent(
	        								"com.pridetia.germanyradio.AudioCache.action.DELETE", 
	        								null, this.getApplicationContext(), 
	        								AudioCacheService.class);
	        			    		svcIntent.putExtra(
	        			    				"com.pridetia.germanyradio.extra.FROM_URI", 
	        			    				item.uri);
	        			    		this.startService(svcIntent);
	        						return true;
	        					}
	        				}
	        			}
	        		}
	        		break;
	        		
	        	default:
	        		return super.onContextItemSelected(menuItem);
	        }
	        return true;
        }
        return super.onContextItemSelected(menuItem);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, an expanded status triggers another expansion, while a saved status reloads
		// the list if it is less than a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio94792_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Notify the handler that this is just a configuration change
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save track info for a config change
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only a real pending track is stored; onCreate treats a restored one as a request to
		// reopen the wait.
		if (pendingTrack != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the last known
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) 
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) 
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}	
	
	@Override
	protected void onDestroy() 
	{
		// Delete any pending track info tasks
		if (currentTask != null)
		{
			// Cancelling the info task stops its result from reaching a destroyed activity.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
	
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		
    	// Save the playlist unless the PlaylistManager is still busy with it
		if (playlistExpandable)
		{
			// The list is saved unless the manager is already saving it.
			boolean pending = Radio94792_PlaylistManager.isSaving(this);
			if (!pending)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
    	// Release the audio service 
    	if (playbackBound || bindRequested)
    	{
    		// Unbinding covers a bind that was only requested as well as a completed one, so every
    		// bindService call gets one unbind.
    		this.unbindService(playbackConnection);
    		playbackBound = false;
    		bindRequested = false;
    	}
    	
    	// Release the broadcast receivers
    	if (audioServiceReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (ringtoneReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if (playlistReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

		// The cached title and seek bar views are dropped, which makes syncPlaybackUi fetch the
		// title again after restart.
		trackTitleView = null;
    	progressBar = null;
		hideRefreshSpinner();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is read again each time the activity becomes visible.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Request playback service
		if (!playbackBound && !bindRequested)
		{
			// bindRequested blocks a second bind while the first is still connecting.
			bindRequested = true;
			// The START action with player type 3 binds and creates the service if needed.
			Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receive asynchronous signals from essential services by registering broadcast receivers
		if (audioServiceReceiver == null)
		{
			// The service receiver listens for state, now-playing text, position, track and error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED"); 
			filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");  
			filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED"); 
			filter.addAction("com.pridetia.germanyradio.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(); 
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter); 
		}

		// The ringtone receiver listens for the set-ringtone result and error actions.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET"); 
			filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
		// error broadcasts.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			filter.addAction("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			filter.addAction("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.germanyradio.Radio94792.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Synchronize the Activity button/title UI with the service
		syncPlaybackUi();
	}
	// Dialog handler for textual track info
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		
		// Android calls this on every showDialog, so the info is refilled and a new fetch started
		// each time.
		switch (dialogId)
		{
		case DIALOG_TRACK_INFO:
			// The title falls back to track_has_no_title when empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) 
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) 
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) 
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) 
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) 
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
			
		case DIALOG_WAIT_METADATA:
			{
				// Start the task that fetches the pending track's info: a Shoutcast
				// request for live streams, an asset read for bundled files, or a remote read.
				final AudioItem item = this.pendingTrack;
				// Without a pending track the fetch is skipped and a posted runnable takes over.
				if (item != null)
				{
			    	// A live stream whose uri differs from lastBadHtml gets a Shoutcast request;
			    	// otherwise its info is shown with empty stream statistics.
			    	if (item.type.isLiveStream())
			    	{
			    		if (isNewHtml(item.uri))
			    		{
			    			pendingTrack = item;
			    			ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio94792$15(this, item));
			    			currentTask = shoutcastTask;
			    			shoutcastTask.execute(new String[]{item.uri});
			    			return;
			    		}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
			    	}

	    			this.pendingTrack = item;
	    			TrackInfoCallback resultHandler = new Radio94792$16(this, item);
	    			// A bundled asset is opened from the app assets, under the playlist folder
	    			// when one is set, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
	    			if (item.isAsset())
	    			{
		    	    	AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
		    	    	currentTask = assetTask;
		    	        try 
		    	        {
		    	        	String filePath = item.uri;
		    	        	
		    	       		String path = playlist != null ? playlist.folder : null;
		    	     		if (path != null && !"".equals(path))
		    	    		{
		    	       			filePath = path + "/" + filePath;
		    	    		}
		    	       		assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
		    	       		return;
						} 
		    	        catch (IOException ex) 
		    	        {
							ex.printStackTrace();
		    	        	// If the asset cannot be opened, the fetch is abandoned and a runnable
		    	        	// is posted to the handler.
		    	        	currentTask = null;
			    			pendingTrack = null;
							if (handler != null) 
							{
								handler.post(new Radio94792$17(this, item));
							}
			    			return;
						}
	    			}
		        	// Any other item is read from its uri by a remote task.
		        	RemoteInfoTask remoteTask = new RemoteInfoTask(resultHandler); 
		        	currentTask = remoteTask;
    				remoteTask.execute(new String[]{item.uri});
    				return;
				}
				if (handler != null) 
				{
					handler.post(new Radio94792$18(this));
				}
			}
			break;
		}
	}

	/**
	 * Reconciles the cache records with the playlist and the files on disk in the background, and
	 * redraws the rows only if some record changed.
	 */
	class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			boolean needsSync = false;
			// Without a list or a bound cache service nothing is checked and false is returned.
			if (playlist != null && audioCacheService != null)
			{
				// With caching disabled every cached file counts as absent, so every record marked
				// cached is marked not cached.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoEnqueue = CacheSettings.isAutoDownloadEnabled();
				
				if (audioService != null)
				{
					// See if the service counts as part of the same playlist
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service plays another list, the empty item stands in for
					// now-playing, so no row matches it.
					AudioItem nowPlaying = 
						isServicePlaylist ? 
							audioService.getCurrentItem() : 
							AudioItem.empty();

					int n = playlist.size();
					// Cancellation is checked before each item so the loop ends soon after onStop.
					for (int i = 0 ; i < n && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
					    {
							String cacheFileName = item.uri;
							boolean itemIsNowPlaying = item.isSameAs(nowPlaying);

							// If the item's file is cached, then make sure it is marked as such
							if(audioCacheService.isTracked(cacheFileName))
							{
								CacheItem cacheItem = audioCacheService.getItem(cacheFileName);
								
								// A record marked cached is unmarked when its file is missing.
								if (cacheItem.cached)
								{
									// Make sure it's really there
									boolean present = 
										enabled 
										? 
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
										: false;

									if (!present)
									{
										// It's not really there
										audioCacheService.setInCache(cacheFileName, false);
										needsSync = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{	
									// Make sure it's really there
									boolean present = 
										enabled 
										? 
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
										: false;

									// A downloaded record is marked cached if its file exists, or
									// reset to NONE if not; either way the view needs refreshing.
									if (present)
									{
										// It's there, so mark it as cached
										audioCacheService.setInCache(cacheFileName, true);
									}
									else
									{
										// It's not really there
										audioCacheService.setStatus(cacheFileName, CacheItem.CacheState.NONE);
									}
									needsSync = true;
								}
								

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// With auto-download on, queued downloadable tracks that are not
								// live streams are queued again.
								if(autoEnqueue && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									// Re-enqueue queued remote items
									if (item.isDownloadable() && !item.type.isLiveStream())
								    {
										audioCacheService.downloadFile(item.uri);
								    }
								}
								else
								{
									// A playing or streaming mark on any row other than the one
									// the service plays is changed to STOPPED.
									if(cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
									{
										// A track is marked as playing or streaming, but it's not the one the service is playing.  
										// Change its status to "stopped". 
			    		        		if (!(isServicePlaylist && itemIsNowPlaying))
			    		        		{
			    							audioCacheService.setStatus(cacheFileName, CacheItem.CacheState.STOPPED);
											needsSync = true;
			    		        		}
									}
								}
							}
							
							// See if the service is playing this track
							if (isServicePlaylist && itemIsNowPlaying) 
							{
								// The row the service plays is marked STREAMING or PLAYING while
								// it plays, or PAUSED while paused.
								if (audioService.isPlaying())
								{
									audioCacheService.setStatus(
											cacheFileName,
											audioService.isStreaming() ? 
												CacheItem.CacheState.STREAMING : 
												CacheItem.CacheState.PLAYING);
									needsSync = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(cacheFileName, CacheItem.CacheState.PAUSED);
									needsSync = true;
								}
							}
					    }
					}
				}
				else
				{
					// There's no service. Only check that the cached files are really there.

					int n = playlist.size();
					// Without a service only the presence of cached files is checked; play marks
					// are left as they are.
					for (int i = 0 ; i < n && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
					    {
							String cacheFileName = item.uri;

							// If the item's file is cached, then make sure it is marked as such
							if(audioCacheService.isTracked(cacheFileName))
							{
								CacheItem cacheItem = audioCacheService.getItem(cacheFileName);

								if (cacheItem.cached)
								{
									// Make sure it's really there
									boolean present = enabled ? 
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() :
												false;

									if (!present)
									{
										// It's not really there
										audioCacheService.setInCache(cacheFileName, false);
										needsSync = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{	
									// Make sure it's really there
									boolean present = enabled ? 
											audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() :
												false;

									if (present)
									{
										// It's there, so mark it as cached
										audioCacheService.setInCache(cacheFileName, true);
									}
									else
									{
										// It's not really there
										audioCacheService.setStatus(cacheFileName, CacheItem.CacheState.NONE);
									}
									needsSync = true;
								}
								
							}
					    }
					}
				}				
			}

			// The flag is boxed so it can pass through the task's Object result.
			return new Boolean(needsSync);
		}

		@Override
		protected void onCancelled() 
		{
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			boolean needsSync = (Boolean)result;
			// A task cancelled after finishing its work does not redraw.
			if (!isCancelled())
			{
				if (needsSync)
				{
					if (playlistView != null)
					{
						// Refresh the view
				    	RecyclerView.Adapter adapter = playlistView.getAdapter();
				    	if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the wait dialog
     * and track info dialog must keep different values.
     */
    private static final int DIALOG_WAIT_METADATA = 3;

    /**
     * Created with the activity, so posted runnables run on the activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes position and time once a second and reschedules itself only while playing; a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
        public void run()
        {
        	if (audioService != null)
        	{
	        	// The seek bar, when present, carries the rescheduling; otherwise the time view
	        	// does.
	        	if (progressBar != null)
	        	{				
	        		int position = audioService.getPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						String mmss = TimeFormatter.format(position);
						setTimeText(mmss);
					}
					else
					{
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
	        	}
	        	else
	        	{
					int position = audioService.getPosition();
					if (position != -1)
					{
						String mmss = TimeFormatter.format(position);
						setTimeText(mmss);
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
	        	}
        	}
        }
    };
    /**
     * Flipped on each blink so the time view alternates between visible and invisible.
     */
    private boolean blinkState = false;
	/**
	 * Each run toggles the time view; startBlinking and stopBlinking start and stop the blinker.
	 */
	private Blinker blinkTimer = new Blinker(
		new Runnable()
		{
			@Override
    		public void run()
    		{
    			if (timeCurrentView != null)
    			{
    				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
    				blinkState = !blinkState;
    			}
    		}
		});

    private static final int DIALOG_TRACK_INFO = 2;
	
	@Override
	protected void onToolbarSwatchReady(int headerColor, int textColor)
	{
		// A header color of -1 means no swatch color, leaving the controls background unchanged.
		if (headerColor != -1)
		{
			toolbarColor = headerColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
		}

		// The swatch text color tints the controls.
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The audio layout is what holds the recycler, the controls stub and the ad area found in
		// onCreate.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		default:
			dialog = super.onCreateDialog(id);
			break;
			
		// The track info view is kept in a field because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll position.
		case DIALOG_TRACK_INFO:
			// Show track info for the calling item
			trackInfoView = 
				LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which) 
							{
								// Closing with OK or cancelling clears the flag, so a later
								// configuration change does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() 
						{
							@Override
							public void onCancel(DialogInterface dialogInterface) 
							{
								showingTrackInfo = false;
							}
						})
					.create();
			break;

    	case DIALOG_WAIT_METADATA:
    		{
	    		final ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		// Cancelling the wait cancels the running task, clears the pending track and
	    		// removes the dialog, so the next wait creates a new one.
	    		progressDialog.setOnCancelListener(
	    			new DialogInterface.OnCancelListener()
	    			{
	    				@Override
	    				public void onCancel(DialogInterface dialogInterface)
	    				{
		    				// dismiss and delete the task
		            		if (Radio94792.this.currentTask != null)
		            		{
		                		Radio94792.this.currentTask.cancel(true);
		            			Radio94792.this.currentTask = null;
			            		Radio94792.this.pendingTrack = null;
			        			removeDialog(Radio94792.DIALOG_WAIT_METADATA);
		            		}
	    				}
	    			});
		    	dialog = progressDialog;
    		}
    		break;

		}

		return dialog;
	}
}
