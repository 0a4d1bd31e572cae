/*
 * Shows one station's track list, drives playback through a bound audio service and keeps the
 * on-screen controls in step with it. The playlist is either built in place from resource arrays
 * or, when it is expandable, loaded or expanded by a playlist manager service that answers with
 * local broadcasts; either way it passes through updateTrackList and is handed to the audio
 * service. onStart binds the service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Context menu actions lead to sound setting behind a permission
 * chain, sharing, cache downloads and a track info dialog filled by background lookups.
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

/**
 * Lists the radio streams of this module and controls their playback through the audio service.
 */
@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class Radio94781 extends AndromoActivity
		implements View.OnClickListener,
		            PlaylistAdapter.ItemClickListener,
		            PlaylistAdapter.TrackMenuListener {

	private static boolean enabled = true;
	// Static, so all instances share one helper; in this class it is only used to answer
	// isParentReachable.
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Background color for the music controls, taken from a non-negative swatch in
	// onToolbarSwatchReady.
	private int toolbarColor;
	// Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	// across recreation and compared with the "no track" string to decide whether a stopped
	// service blanks the title.
	private String statusText;

	// Set when the playback connection binds and nulled in onDestroy; callers check it before use,
	// because it is null until the first bind completes.
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private boolean cacheBound;
	// When set, context menu cache actions call this service directly; when null, they send
	// DOWNLOAD or DELETE intents to AudioCacheService instead.
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	// Cancelled and dropped in onStop so a sync never outlives the visible activity.
	private CacheSyncTask cacheSyncTask;
	// Inflated once by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
	// its scroll position.
	private View trackInfoView;

	// Vertical scroll of the track info description, saved on rotation and re-applied by a post in
	// onPrepareDialog once the dialog has been laid out.
	int trackInfoScrollY;
	// Text for the track info dialog, written by showTrackInfo and restored from saved state so
	// the dialog can be rebuilt after recreation; an empty value hides that section.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track whose info is being fetched; set before showDialog(3), cleared when the result is
	// shown or the lookup is cancelled, and saved as "GettingTrackInfo" so a rotation restarts the
	// lookup.
	AudioItem pendingTrack;
	// The running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
	TrackInfoTask metadataTask;
	// Stream URL recorded as bad, so isNewHtml skips querying it again; volatile, so a value
	// written on another thread is seen by the main thread.
	volatile String lastBadHtml;

	// True when the manager service must load or expand the playlist; it decides whether the
	// refresh action is shown, whether onRestart reloads and whether onStop saves.
	private boolean playlistExpandable;
	// True only on a fresh launch that did not come from a notification; cleared once autoplay has
	// been considered, so track 0 starts at most once.
	private boolean autoPlayOnStart;
	// Set when a configuration change retains state, cleared again in onPause.
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	// True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	// starts it later and the flag survives rotation.
	private boolean refreshSpinning;
	// Whether the options menu keeps the refresh item; set in onCreate, restored from saved state.
	private boolean needRefreshAction;
	// True while the track info dialog is showing; it is saved, and onCreate forces a fresh
	// playlist load when it is restored.
	boolean showingTrackInfo;

	// The activity's own playlist; after onServiceConnected it may be the very object the service
	// holds, so mode changes made through either reference reach both.
	private Playlist playlist;
	private CacheLoadTask cacheObserver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// -1 means the accent color index has not been resolved yet; onCreate fills it and sharing
	// uses it to pick the app name.
	int themeIndex = -1;
	// Context menu group (1 ringtone, 2 notification, 3 alarm) awaiting a permission, or -1; it
	// doubles as the permission request code.
	private int pendingType = -1;
	// Playlist index for pendingType, or -1; every path through the permission chain resets both
	// to -1 when it ends.
	private int pendingItem = -1;

	// Player type read from preferences on each onStart.
	private PlayerType streamMode = PlayerType.STREAM;

	// One Toast reused by showToast, so a new message replaces the one on screen instead of
	// queueing behind it.
	private Toast toast = null;

	// ARGB colors for the control icons and texts; applyThemeColor replaces them from the theme or
	// palette.
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	// Both flags guard against binding twice in onStart; serviceBinding covers the gap between
	// bindService and the connection callback, and onStop unbinds when either is set.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Switches for the context menu entries; with these values only the share entry is offered.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	// Current phase of the blinking time display; flipped on each blinker tick.
	private boolean blinkVisible = false;
	// Created with the activity on the main thread, so posted runnables run there; showTrackInfo
	// uses it to move results off the lookup thread.
	private final Handler handler = new Handler();

	// Display rotation recorded in onCreate.
	private int lastRotation = -1;
	// Track requested by the "AutoPlayTrack" extra, or -1; it takes precedence over the plain
	// autoplay of track 0.
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to AudioService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			// The binder's reference may yield null, so later steps check audioService before
			// using it.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Brings title, time and buttons up to date straight away, because broadcasts sent
			// before the bind were not seen.
			updatePlaybackUi();

			// Restarts the blinking time only when the service is paused on this activity's
			// playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds this playlist, so the activity adopts the
					// service's instance and both share one current index and state; if the
					// service holds a different non-empty playlist, nothing is handed over.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// playerType is set to 3 here as at every other call site in this class.
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, or an empty one, so it takes this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// A track requested through the AutoPlayTrack extra wins over the plain autoplay
				// of track 0. Either plays only when the service is stopped, or paused on another
				// playlist, as in updateTrackList. Both flags are cleared so each runs at most
				// once, and the return skips the second branch.
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so this reads: stopped, or paused while holding
					// another playlist; a service paused on this playlist is left to resume by the
					// user.
					if (audioService.isStopped() || audioService.isPaused() && !playing) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (audioService.isStopped() || audioService.isPaused() && !playing) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to AudioCacheService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Selects "audio_cache.dat" first, then preloads "Radio94781_cache.dat", in that
			// order.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Radio94781_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The observer depends on the cache service, so it is dropped with the connection.
			cacheObserver = null;
		}
	};

	// toggles the visibility of the time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes successive ticks alternate between shown and
				// hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Polls the service once a second and writes position to the seek bar and time text; it
	// reposts itself only while the service is playing, so a pause or stop ends the loop on its
	// own.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposting on whichever view is present ties the callback to that view's
						// attachment.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private static String getAnalyticsEventName() {
		// Lower-casing "Radio" and appending "_event" yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". For a web address the
	// URL is appended after a space. Without a title the URL alone is used. With neither, or for a
	// null item, empty text is returned, so callers fall back to the app name.
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		String track = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				track = item.title;

				// extend the display with track-specific info
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parts join with ", " inside the brackets: artist "A" with year "1999" gives "(A,
				// 1999)", album "B" alone gives "(B)".
				if (hasArtist || hasAlbum || hasYear) {
					String trackInfo = track + " (";
					if (hasArtist) {
						trackInfo += artist;
						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasAlbum) {
						trackInfo += album;
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					track = trackInfo + ")";
				}

				// extend the display with the web address
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}

			} else if (item.uri != null && item.uri.length() > 0) {
				track = item.uri;
			}

			text = track;
		}

		// Empty text is returned as-is rather than wrapped, which is what lets callers test for
		// length zero and fall back.
		if (text.length() == 0) {
			return text;
		}
		// Non-empty text fills the listening_to format string, so the header example ends up
		// inside that sentence.
		String nowPlaying = getString(R.string.listening_to, text);

		return nowPlaying;
	}

	// Records the request first so onRequestPermissionsResult can find the track, then either sets
	// the sound at once when storage can be written, asks directly, or explains first when the
	// platform says a rationale should be shown.
	private void requestStorageThenSetSound(int type, int track) {
		pendingType = type;
		pendingItem = track;

		// perms is effectively final, which lets the anonymous dialog listener below reuse it.
		String[] perms = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  @Override
					                  public final void onClick(DialogInterface dialog, int which) {
						                  switch (which) {
								                  case DialogInterface.BUTTON_POSITIVE:
									                  // pendingType is the request code, so
									                  // onRequestPermissionsResult maps 1, 2 and 3 back to
									                  // ringtone, notification and alarm.
									                  ActivityCompat.requestPermissions(Radio94781.this, perms, pendingType);
									                  break;
								                  case DialogInterface.BUTTON_NEGATIVE:
								                  default:
									                  // Declining the explanation drops the pending
									                  // request so a later result cannot act on it.
									                  pendingType = -1;
									                  pendingItem = -1;
									                  break;
							                  }
					                  }
				                  }, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItem = -1;
					}
				});
			} else {
				// No explanation needed, so the system prompt appears directly; the outcome
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, perms, type);
			}
		} else {
			// the request types are the context menu groups
			switch (type) {
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The direct path is finished, so the pending request is cleared just as the callbacks
			// clear it.
			pendingType = -1;
			pendingItem = -1;
		}
	}

	// Asks the manager service to load the saved JSON playlist, passing the age limit along; the
	// outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate and
	// onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms, and onCreate passes 0 while track info
	// is being restored.
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94781.PlaylistManager.action.LOAD", null, this, Radio94781_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94781_playlist.json");
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// The stream lookup ends here, possibly off the main thread, so all view work is posted to
	// handler; the task fields are cleared first so a later cancel or state save does not treat
	// the lookup as still running.
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		// clear this task
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismisses the "getting track info" progress dialog before the result dialog
					// opens.
					removeDialog(3);

					String shoutcastInfo;
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title gets two line breaks and the song:
						// title "Station" and song "Tune" give "Station", a blank line, then
						// "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						shoutcastInfo = "";
						// A non-zero status reads as online; each listener and bitrate line ends
						// with a line separator except the last.
						shoutcastInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;

					// Stream info carries no artist, album or year, so these are blanked and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					// A fresh result always opens at the top of the description.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) builds the dialog on first use and onPrepareDialog fills it
					// from the fields set above, so the fields must be written first.
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	// Sets the mode on the activity's playlist and on the service's, which may be the same object,
	// then persists the name so getShuffleMode returns it later; a null or empty message keeps the
	// change silent, as the options menu uses it.
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// This local shadows the field and holds the service's playlist.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before returning, so the stored name is in place when the next
				// getShuffleMode reads it.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Pushes the repeat mode to the service and the activity's playlist and persists it under
	// "REPEAT_MODE"; as with shuffle, a null or empty message shows no toast.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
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

	// One listener serves both buttons and switches on which; back or an outside tap goes to the
	// cancel listener, so callers must reset their pending state in both.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playback of another playlist leaves the play button up.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// False without a bound cache service or with a null or empty path; otherwise it checks the
	// file the service maps the path to.
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private boolean isNewHtml(String html) {
		// A null URL is never new; a null lastBadHtml makes any non-null URL new.
		return html != null && !html.equals(lastBadHtml);
	}

	// Opens the system screen that grants this package write-settings access, with request code
	// 50; onActivityResult picks the chain up from there and moves on to the storage permission.
	private void requestWriteSettingsThenSetSound(int type, int item) {
		pendingType = type;
		pendingItem = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  @Override
			                  public final void onClick(DialogInterface dialog, int which) {
				                  switch (which) {
						                  case DialogInterface.BUTTON_POSITIVE:
							                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							                  intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
							                  startActivityForResult(intent, 50);
							                  break;
						                  case DialogInterface.BUTTON_NEGATIVE:
						                  default:
							                  pendingType = -1;
							                  pendingItem = -1;
							                  break;
					                  }
			                  }
		                  }, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItem = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track that is currently playing selected.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens; without an old playlist the new one
		// is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlayList = audioService.getPlaylist();
			if (oldPlayList != null) {
				Playlist.ensureInitialized();

				// When the service holds a different playlist from the activity's, the new one
				// replaces it only if isSamePlaylist says it is the same list; otherwise the
				// method returns and the service keeps its own.
				if (!oldPlayList.matches((Object)playlist)) {
					if (!oldPlayList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it still points at the item
					// being played; otherwise the playing item is searched in the new list, first
					// as an item and then by URI, giving -1 when nothing matches or nothing plays.
					int index = oldPlayList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlayList.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							index = newPlaylist.indexOf(audioServiceItem);
							if (index == -1) {
								// fall back to the file URL
								index = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so list rows show the right play indicator.
				newPlaylist.playbackState = audioService.getState();
			}

			// now set the playlist to the new one
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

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

	// -1 means the palette gave no color, so the toolbar theme's text color is used; if the theme
	// attribute is missing, textColor keeps its previous value. The result tints play, pause,
	// stop, the title and the time.
	private void applyThemeColor(int dominantPaletteColor) {
		if (dominantPaletteColor == -1) {
			int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				// use the controls color of the toolbar theme
				dominantPaletteColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarId));
				textColor = dominantPaletteColor;
			}
		} else {
			textColor = dominantPaletteColor;
		}

		tintColor = textColor;
		int valueId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (valueId != 0) {
			// tintColor starts as textColor and is replaced by the theme's secondary color when
			// the toolbar theme resolves.
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, valueId), textColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
	// telephony for ringtones; each failure shows a long toast and stops. On success
	// SetRingtoneService does the work and answers with RINGTONE_SET or ERROR broadcasts.
	private void setAsSound(final int playlistIndex, int type) {
		String es = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(es)) {
			// external storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(playlistIndex)) {
				item = playlist.getItem(playlistIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
						.show();
					return;
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Moves the activity playlist's index first, then hands the playlist to the service and sends
	// a play intent carrying TRACK_INDEX; if no adapter or no item exists at that position, only
	// the index changes.
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item1 = adapter != null ? adapter.getItem(position) : null;
		if (item1 != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updatePlaybackUi fetch the new title from the
			// service, since it only sets the title while this view is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Not yet bound, so the play intent is reused to bind; onServiceConnected then
				// refreshes the controls, which is why the method returns here.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Maps a RingtoneManager type to its display name; any other type throws
	// IllegalArgumentException, and every caller in this class passes one of the three constants.
	private String getSoundTypeName(int type) {
		int typeId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String name = getString(typeId);

		return name;
	}

	// Builds an empty playlist shell and stores it with the manager before starting the service,
	// so the EXPAND intent finds it; the manager fills it from the resource arrays and saves it
	// afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
	// it.
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94781.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94781_PlaylistManager.class);

		// create a new playlist for this activity and hand it to the playlist manager
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio94781/radio_playlist_464467_504518_94781";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// Repeat is always OFF on a new playlist; shuffle comes from getShuffleMode.
		Radio94781_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94781_track_files);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94781_track_titles);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94781_track_descriptions);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94781_track_types);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94781_playlist.json");
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	// Creates the adapter on the first call and only swaps its playlist afterwards, so scroll
	// state and listeners survive reloads; then restores the saved list position and runs any
	// pending autoplay.
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94781);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePlayerState; 0 is used when nothing was saved.
			int index = prefs.getInt("listIndex", 0);

			// restore the saved list position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// With no service yet the autoplay flags stay set, and onServiceConnected runs the same
		// checks once the bind completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Plain autoplay runs only on a fresh launch; the return leaves the flag as it is,
				// already false.
				if (!autoPlayOnStart) {
					return;
				}
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		// A named preferences file, unlike getPreferences, so the same shuffle and repeat settings
		// are read wherever this name is used.
		return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", Context.MODE_PRIVATE);
	}

	// A stored name wins; without one the activity playlist's mode, then the service's, then
	// SEQUENTIAL; a stored name that matches no constant makes valueOf throw.
	private Playlist.ShuffleMode getShuffleMode() {
		String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

	// Saves the first fully visible row, with -1 (no such row) turned into 0, plus the playback
	// state and current track; it runs only once the layout manager exists.
	private void savePlayerState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// Leaves the time visible after stopping, so blinking can never leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Write-settings access needs a runtime check only from API 23 on; earlier versions grant
		// it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only a phone type of NONE
		// reports false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// With the menu item present the spinner starts at once and nothing stays pending; otherwise
	// refreshSpinning records the request for onCreateOptionsMenu.
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// start the spinner once the menu item exists
			pending = true;
		}
		refreshSpinning = pending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	// Acts only when the service plays this activity's playlist; with a current track it shows the
	// position and starts the once-a-second poll while playing, otherwise "0:00".
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// Takes the title from the service only when the view has not been cached yet, so
				// it does not overwrite a title set by a broadcast.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Stores the activity's playlist with the manager and asks it to save under the same file name
	// that loadPlaylist reads; the manager answers with PLAYLIST_SAVED.
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94781.PlaylistManager.action.SAVE", null, this, Radio94781_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94781_playlist.json");

		Radio94781_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id for the action and the track position as item id, which
		// onContextItemSelected reads back; invalid positions get no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Create track info menu item
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94781_activity_title);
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
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen; if access was granted the storage
		// step follows with the pending request, otherwise it is dropped. super always sees the
		// result.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingType != -1 && pendingItem != -1) {
					requestStorageThenSetSound(pendingType, pendingItem);
				}
			} else {
				pendingType = -1;
				pendingItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id;

		if (v == null) {
			return;
		}

		// Play hands over the playlist with its current index, or 0 without one; prev and next go
		// through the service only when it plays this playlist, otherwise they move the selection
		// locally and redraw the list.
		switch (id = v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// move the selection without playing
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
				break;
			}
			case R.id.next: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// move the selection without playing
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
				break;
			}
			case R.id.indicator_shuffle: {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button acts
				// as a two-way toggle.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts
				// as OFF, so the first press gives ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackContextMenu; -1 marks an
		// entry that is not a track action.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: {
				// Set as ringtone
				if (ringtoneEnabled) {
					// With write-settings access the chain goes straight to the storage step;
					// otherwise it asks for write settings first and resumes in onActivityResult.
					if (canWriteSettings()) {
						requestStorageThenSetSound(1, position);
					} else {
						requestWriteSettingsThenSetSound(1, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				// Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(2, position);
					} else {
						requestWriteSettingsThenSetSound(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				// Set as alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(3, position);
					} else {
						requestWriteSettingsThenSetSound(3, position);
					}
					return true;
				}
				break;
			}
			case 4: {
				// Share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String text = buildNowPlayingText(item1);

							// An empty share text falls back to the listening_to sentence with the
							// app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);

						return true;
					}
				}
				break;
			}
			case 6: {
				// Show track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						item1.type.isLiveStream();

						// onPrepareDialog(3) reads pendingTrack to choose the lookup, so it must
						// be set before showDialog(3).
						pendingTrack = item1;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download, then play
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator;
						// PendingIntent matching ignores extras, so a reused code with an equal
						// intent would return the earlier token with its old extras.
						int autoPlayIntentId = IdGenerator.next();

						// tells the audio service to play the track once it has been downloaded
						Playlist autoPlayList = playlist;
						String autoPlayTitle = item1.title;
						Intent playAudioIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
						playAudioIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
						playAudioIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
						if (autoPlayList != null) {
							playAudioIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", autoPlayList.id);
						}
						playAudioIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94781_PlaylistManager.getActionPrefix());

						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							playAudioIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", autoPlayTitle);
						}

						// reloads the playlist so that the audio service gets the current one
						Intent playlistIntent = Radio94781_PlaylistManager.createLoadIntent(this, "Radio94781_playlist.json");
						// The nested PendingIntent lets the audio service reload this playlist
						// from its saved file before playing the downloaded track.
						playAudioIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentId, playAudioIntent, 0);

						if (autoPlayIntent != null) {
							if (cacheService != null) {
								// A bound cache service downloads directly; otherwise an AUTOPLAY
								// DOWNLOAD intent carries the same PendingIntent to
								// AudioCacheService.
								cacheService.download(item1.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item1.uri);
								intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
								intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item1.uri);
							return true;
						}
						Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item1.uri);
						intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;
			}
			case 16: {
				// Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}
				break;
			}
			case 18: {
				// Reset the playback progress
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// The current track is also rewound in the service; any other track only has
					// its cached progress reset, and only when a cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: {
				// Remove the download
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item1.uri);
							return true;
						}
						Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item1.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// A recognised group that did nothing still ends here and reports handled; only unknown
		// groups and position -1 reach super.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio94781_activity_title);

		// Inflates the radio controls into the stub; View.NO_ID keeps the stub's own id on the
		// inflated view, which onToolbarSwatchReady finds as R.id.music_controls.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View newView = musicControls.inflate();
			if (newView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// Restores dialog, title and refresh state saved by onSaveInstanceState; the keys must
		// match those written there.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running when the state was saved counts as restoring track
			// info.
			if (pendingTrack != null) {
				restoringTrackInfo = true;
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
				// restore the status text
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity or one opened from a notification must not start playback on its
		// own.
		if (savedInstanceState == null && !fromNotification) {
			autoPlayOnStart = true;
		} else {
			autoPlayOnStart = false;
		}

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so only the flags are set here.
		if (!Radio94781_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94781_track_types, R.array.Radio94781_track_files);

			if (playlistExpandable) {
				// set this here since we may have been called when menu already laid out
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = 24 * 60 * 60 * 1000;

				// reload right away when track info is being restored
				if (showingTrackInfo || restoringTrackInfo) {
					// Track info on screen forces an age of 0 for this load.
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// create a new playlist for this activity
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio94781/radio_playlist_464467_504518_94781";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio94781_track_files, R.array.Radio94781_track_titles, R.array.Radio94781_track_descriptions, R.array.Radio94781_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				// Without expansion the playlist is complete right here, so updateTrackList can
				// set up the list and autoplay at once.
				playlist = resourceBuilder.build();

				// set up the list adapter
				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// the playlist being expandable determines if the Refresh item will show
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94781_track_types, R.array.Radio94781_track_files);
				// Without saved state needRefreshAction is derived here; after a rotation the
				// restored value is kept.
				needRefreshAction = playlistExpandable;
			}

			if (Radio94781_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set up hardware volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Reads the current rotation from the default display.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The track info dialog: OK or cancel clears showingTrackInfo so a later save does not
			// reopen it.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(this)
					                              .setView(trackInfoView)
					                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						                              @Override
						                              public final void onClick(DialogInterface dialog, int id) {
							                              showingTrackInfo = false;
						                              }
					                              })
					                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
						                              @Override
						                              public final void onCancel(DialogInterface dialog) {
							                              showingTrackInfo = false;
						                              }
					                              });
				return builder1.create();
			// The progress dialog for a lookup; cancelling it stops the task and forgets the
			// pending track only when a task is running.
			case 3:
				ProgressDialog dialogStream = new ProgressDialog(this);
				dialogStream.setMessage(getString(R.string.getting_track_info));
				dialogStream.setIndeterminate(true);
				dialogStream.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialogStream;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when visible, or removed from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// control the refresh display option based on whether it's currently expandable
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A lookup still running would report to a destroyed activity, so it is cancelled here.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the reload so updateTrackList can scroll back
				// to it.
				savePlayerState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String audioText = "";
				// The service's now playing text wins unless it is empty or the "no track" text;
				// remote items add their address. Without a current track in the service, the
				// playlist's current item is used.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						audioText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (audioText.length() > 0) {
							audioText += " ";
						}

						audioText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (audioText.length() == 0) {
					audioText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
				startActivity(intent);

				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so super also receives them.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		// if nothing was handled, fall through to the default
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and state whenever the activity leaves the foreground.
		savePlayerState();

		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Nothing to fill unless the dialog is meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(text);
				}

				// Each section shows heading, divider and text only for non-empty text, otherwise
				// hides all three, so dialogs for live streams show no artist, album or year.
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier would clamp to the old height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;
			}
			// Picks the metadata source. Live streams use the stream query unless their URL was
			// recorded as bad, assets read a file descriptor, and anything else uses a remote
			// lookup. The stream listener ends in showTrackInfo; the file listener fills in the
			// file's tags and shows the info dialog itself.
			case 3: {
				final AudioItem track = pendingTrack;

				if (track != null) {
					if (track.type.isLiveStream()) {
						// only query the stream when its page is not known to be bad
						if (isNewHtml(track.uri)) {
							// Kept set while the lookup runs so a rotation can restart it.
							pendingTrack = track;
							ShoutcastInfoTask.ResultListener listener = new Radio94781$15(this, track);

							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							metadataTask = task;
							task.execute(new String[] { track.uri });
							return;
						}
						showTrackInfo(track, ShoutcastInfo.empty());
						return;
					}

					pendingTrack = track;
					TrackInfoCallback listener = new Radio94781$16(this, track);

					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;

						try {
							String fileName = track.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// the asset lies inside the playlist folder, if there is one
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();

							// The asset could not be opened, so the lookup state is cleared before
							// the posted runnable runs.
							metadataTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Radio94781$17(this, track));
							}
							return;
						}
					}

					RemoteInfoTask task = new RemoteInfoTask(listener);
					metadataTask = task;
					task.execute(new String[] { track.uri });
					return;
				}

				if (handler != null) {
					handler.post(new Radio94781$18(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// the request codes are the context menu groups
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: an EXPANDED status from the manager expands again,
		// SAVED reloads with a one-day age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio94781_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;

				loadPlaylist(maxAgeMillis);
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
		// Marks that state is retained across the configuration change; onPause clears the mark.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live only while the dialog is open; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on each start so a changed preference applies.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent unless a bind exists or is in progress; onServiceConnected
		// finishes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if none exists; onStop unregisters and nulls them, so
		// each start/stop pair registers them exactly once.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes the controls from an already bound service; a fresh bind refreshes them again
		// in onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when the manager is not already saving or expanding, so a running expansion
		// is not overwritten.
		if (playlistExpandable && !Radio94781_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind exists or is pending, then clears both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister the broadcast receivers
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

		// Cleared views are looked up afresh next time, and the null title view makes
		// updatePlaybackUi refetch the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int dominantPaletteColor) {
		// -1 means no swatch, so the controls keep their background; the text colors are applied
		// either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(dominantPaletteColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver for the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each playlist broadcast from this module's manager drives one step: load, fall back
			// to expand, finish an expand, or report an error.
			String action = intent.getAction();
			if ("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old one: the service is updated when it has none or holds this
				// activity's playlist.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Radio94781_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded playlist always starts with repeat OFF; shuffle comes from
					// getShuffleMode, which prefers the stored setting.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylist(playlist);
					// updateTrackList may start autoplay, so it runs after applyPlaylist has given
					// the service the right index.
					updateTrackList();

					// Saves the loaded playlist back under the same file name.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			} else if ("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// fall back to expanding the playlist from the local resources
				expandPlaylist();
				return;
			} else if ("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Radio94781_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylist(playlist);
					updateTrackList();

					// No save here: the expand request already asked the manager to save after
					// expanding.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			} else if ("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist has been saved
			} else if ("com.pridetia.germanyradio.Radio94781.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status name matches no constant; only ERROR_EXPANDING
					// changes the display, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast receiver for the audio playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another station's events never touch this screen.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title with reset progress; Stopped resets progress and
				// blanks the title unless it reads "no track"; Playing refreshes the controls,
				// which restarts the poll; Paused starts blinking.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// keep the "no track" text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					}
					default:
						break;
				}
				// After any state change the rows are redrawn so their play indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the extra, with 0 when absent, and is shown on the
					// seek bar when present.
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track"; a stopped service blanks any other title,
				// matching the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitle(title);
			} else if (!"com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)
				           && "com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message leaves it unchanged.
				String message = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity this task reads and updates; doInBackground reads its playlist, cache
		 * service and audio service.
		 */
		Radio94781 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Only with the service holding this playlist is a real current item compared;
					// otherwise current is compared with AudioItem.empty() and the play-state
					// mirror below is skipped.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playing
						                        ? activity.audioService.getCurrentItem()
						                        : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url)) {
								// check to make sure it's really cached
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked cached but with no file, or with caching off, is
								// unmarked; a DOWNLOADED entry not yet marked becomes cached if
								// its file exists, else it falls back to NONE.
								if (cacheItem.cached) {
									boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setInCache(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setInCache(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// start the downloads of queued items
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									           && (!playing || !current)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playing && current) {
								// mirror the play state
								CacheItem.CacheState playState;
								// The current track mirrors the service: STREAMING or PLAYING
								// while playing, PAUSED while paused; any other state, such as
								// stopped, skips the item with no change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; an entry already in step is
					// skipped with continue and does not count as a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								// check to make sure it's really cached
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setInCache(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setInCache(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws the list on the main thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
