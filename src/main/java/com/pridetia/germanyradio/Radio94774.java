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
 * Receives clicks from the transport buttons through View.OnClickListener. It also receives row
 * clicks and long-press menu creation from PlaylistAdapter, which is built in updatePlaylistView
 * with this activity passed as both listeners.
 */
public class Radio94774 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * A single helper shared by all instances. isParentReachable asks it whether a parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper parentChecker;

	static {
		parentChecker = new AndromoActivity.ActivityHelper();
	}

	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * as "StatusText", restored in onCreate, and compared against the no_track string by the
	 * stopped-state handling in AudioServiceReceiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Radio94774.CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields are the contents of dialog 2. showTrackInfo fills them and
	 * onPrepareDialog copies them into the views. onSaveInstanceState saves them so a recreated
	 * activity can show the same dialog again without another lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the track whose info is being fetched while progress dialog 3 is up. It is saved as
	 * the "GettingTrackInfo" parcelable, so a recreated activity resumes the lookup when the
	 * dialog is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the running info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isHtmlChanged compares a URI against this value to decide whether a live stream's shoutcast
	 * info is fetched. It is volatile because the lookup tasks run off the main thread, and it is
	 * saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding by the
	 * playlist manager. It decides whether onStop saves the playlist file and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. Either the service
	 * connection callback or updatePlaylistView consumes it, whichever runs once both the playlist
	 * and the service exist, and then it is cleared so auto-play happens at most once.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It stays null until onCreateOptionsMenu runs, and also when the menu
	 * drops refresh because needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh started before the options menu existed, so onCreateOptionsMenu
	 * starts the spinner once refreshItem is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Tells onCreateOptionsMenu to keep the refresh item. It is set only for expandable playlists
	 * and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 should be visible. The dialog's OK and cancel handlers clear
	 * it, and onCreate uses it to load the playlist file with a zero maximum age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask serviceStatus;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The value -1 means unset, and onCreate replaces it with the accent colour.
	 * AppUtils.getAppName receives it when building the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * pendingSoundType and pendingTrackIndex hold a set-sound request across the permission
	 * dialogs and the system settings screen, with -1 meaning no request. pendingSoundType is the
	 * context-menu group (1 to 3). It is also the runtime-permission request code that
	 * onRequestPermissionsResult switches on.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType;
	/**
	 * A single Toast is reused, so a new message replaces the text of one still on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * textColor and tintColor start at the same fixed value until applyThemeColors replaces them
	 * from the toolbar theme or the toolbar swatch.
	 */
	private int textColor;
	private int tintColor;
	/**
	 * bindRequested becomes true as soon as bindService is called, and serviceBound becomes true
	 * once the connection arrives. onStop unbinds when either is set and then resets both, so
	 * onStart can bind again.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;

	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private boolean shareMenuShown;
	/**
	 * Flipped on every blinker tick. It decides whether the elapsed-time label is shown or hidden
	 * on that tick.
	 */
	private boolean timeBlinkOn;
	private Blinker blinker;
	/**
	 * Created on the thread that constructs the activity. Lookup callbacks post the dialog work
	 * through it so the dialog and view calls run on that thread.
	 */
	private final Handler handler = new Handler();
	private Runnable progressUpdater;
	private int lastRotation;
	/**
	 * Holds the track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for
	 * none. When it is set it takes precedence over autoPlayOnStart, and both are cleared after
	 * the first auto-play attempt.
	 */
	private int autoPlayTrack;

	/**
	 * All listeners and runnables are created here, so they exist before onCreate or onStart can
	 * bind a service or schedule an update.
	 */
	public Radio94774() {
		this.textColor = -536870913;
		this.tintColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.streamType = PlayerType.STREAM;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareMenuShown = true;
		this.timeBlinkOn = false;
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		this.playerConnection = new ServiceConnection() {
			// Runs when AudioService binds. It keeps the service reference, redraws the player and
			// restarts the blink when the service is paused on this playlist. It then reconciles
			// the two playlists and performs the one-time auto-play.
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				refreshPlayerUi();
				if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
					blinker.start();
				}
				if (playlist != null && audioService != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					// canAutoPlay is computed before the playlists are reconciled. It is true when
					// the service is stopped, or when it is paused on some other playlist, so a
					// service already playing, or paused on this same list, is not interrupted.
					// For example, a service paused on a different station list gives true, while
					// one playing anything gives false.
					final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist));
					// When the service already holds this same non-empty playlist, the activity
					// adopts the service's instance so the current index and state match the
					// service. When the service has no playlist or an empty one, it receives the
					// activity's playlist instead. A different non-empty playlist in the service
					// is left untouched.
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(currentPlaylist)) {
							playlist = currentPlaylist;
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}

					// The explicit track wins over start-of-list auto-play. Both flags are cleared
					// even when canAutoPlay is false, so a later connection or playlist update
					// cannot start playback unexpectedly.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
						return;
					}
					if (autoPlayOnStart) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// Only the bound flag is cleared. audioService keeps its last reference until
				// onDestroy nulls it.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				cacheService.selectFile("audio_cache.dat");
				cacheService.preloadFile("Radio94774_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheBound = false;
				// serviceStatus is dropped with the connection, because it belongs to the cache
				// service that has just gone away.
				serviceStatus = null;
			}
		};
		// Toggles the elapsed-time label to make it blink while paused.
		this.blinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					int visibility;
					if (timeBlinkOn) {
						visibility = 0;
					}
					else {
						visibility = 4;
					}
					timeCurrentView.setVisibility(visibility);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});
		// Polls the service position about once a second while it plays. It updates the seek bar
		// when one exists, otherwise only the time label. A position of -1 shows "0:00". The
		// runnable reposts itself only while isPlaying is true, so the loop ends on pause or stop,
		// and refreshPlayerUi starts it again.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (progressBar != null) {
						final int seekProgress = audioService.getPosition();
						if (seekProgress != -1) {
							progressBar.setProgress(seekProgress);
							setTimeText(TimeFormatter.format(seekProgress));
						}
						else {
							progressBar.setProgress(seekProgress);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							progressBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else {
						final int seekProgress = audioService.getPosition();
						if (seekProgress != -1) {
							setTimeText(TimeFormatter.format(seekProgress));
						}
						else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", album "B" and year "1999" give
	 * "Song (A, B, 1999)", and a title with only a year gives "Song (1999)". Shareable items get
	 * their URI appended after a space. With no title the URI alone is used. A null item, or one
	 * with neither title nor URI, yields an empty string.
	 */
	private String describeItem(final AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			String itemText;
			if (audioItem.title != null && audioItem.title.length() > 0) {
				final String title = audioItem.title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String detailText = title + " (";
					if (hasArtist) {
						String withArtist;
						if (hasAlbum) {
							withArtist = detailText + artist + ", " + album;
						}
						else {
							withArtist = detailText + artist;
						}
						String withYear;
						if (hasYear) {
							withYear = withArtist + ", " + year;
						}
						else {
							withYear = withArtist;
						}
						detailText = withYear;
					}
					else if (hasAlbum) {
						String withAlbum = detailText + album;
						if (hasYear) {
							withAlbum = withAlbum + ", " + year;
						}
						detailText = withAlbum;
					}
					else if (hasYear) {
						detailText += year;
					}
					itemText = detailText + ")";
				}
				else {
					itemText = title;
				}
				// The URI is appended only on this branch, that is, only when a title exists. An
				// untitled item reaches the URI-only branch below instead.
				if (audioItem.isRemote()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				itemText = audioItem.uri;
			}
			else {
				itemText = "";
			}
			text = itemText;
		}
		else {
			text = "";
		}
		// Non-empty text is wrapped in the listening_to format string, so for example "Song (A)"
		// is shared inside that sentence. Empty text comes back empty so callers can choose a
		// fallback.
		return text.length() > 0 ? this.getString(R.string.listening_to, new Object[] { text }) : text;
	}

	/**
	 * Second step of setting a sound, after the write-settings check. It records the request and
	 * then checks WRITE_EXTERNAL_STORAGE. If the permission is held, the menu group is mapped to a
	 * sound type (1 to 1, 2 to 2, 3 to 4) and the service starts at once. Otherwise the permission
	 * is requested, first behind a rationale dialog when Android asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageAndSetSound(final int pendingSoundType, final int pendingTrackIndex) {
		this.pendingSoundType = pendingSoundType;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showMessageDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							default: {
								Radio94774.this.pendingSoundType = -1;
								Radio94774.this.pendingTrackIndex = -1;
								return;
							}
							// Any answer other than positive drops the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio94774.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio94774.this.pendingSoundType);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								Radio94774.this.pendingSoundType = -1;
								Radio94774.this.pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						Radio94774.this.pendingSoundType = -1;
						Radio94774.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				// The menu group (1, 2 or 3) serves as the request code, so the result callback
				// can tell which sound type was asked for.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
			}
		}
		else {
			switch (pendingSoundType) {
				case 1: {
					this.startSetSoundService(pendingTrackIndex, 1);
					break;
				}
				case 2: {
					this.startSetSoundService(pendingTrackIndex, 2);
					break;
				}
				case 3: {
					this.startSetSoundService(pendingTrackIndex, 4);
					break;
				}
			}
			// The pending request is cleared right after a direct start, so a later permission or
			// settings callback cannot repeat it.
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * as an extra. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistFromFile(final long maxAge) {
		final Intent intent = new Intent("com.pridetia.germanyradio.Radio94774.PlaylistManager.action.LOAD", null, this, Radio94774_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94774_playlist.json");
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Called with lookup results. It clears the pending lookup at once and then posts the UI work:
	 * it removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Radio94774.this.removeDialog(3);
					String trackInfoShoutcast;
					// The identity comparison with ShoutcastInfo.empty() separates a real
					// shoutcast reply from the empty result used when no lookup ran.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String title;
						if (info.getSongTitle().length() > 0) {
							// A reported song title is appended after a blank line. For example,
							// item title "Station" and song "Tune" give "Station", an empty line,
							// then "Tune".
							title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							title = item.title;
						}
						Radio94774.this.trackInfoTitle = title;
						String status;
						if (info.status != 0) {
							status = getString(R.string.metadata_status_online);
						}
						else {
							status = getString(R.string.metadata_status_offline);
						}
						// Builds the shoutcast section as five lines separated by the platform
						// line separator: online or offline status, current and unique listeners,
						// peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
					}
					else {
						Radio94774.this.trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					Radio94774.this.trackInfoShoutcast = trackInfoShoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// every result shown through here.
					Radio94774.this.trackInfoArtist = "";
					Radio94774.this.trackInfoAlbum = "";
					Radio94774.this.trackInfoYear = "";
					Radio94774.this.trackInfoDescription = item.description;
					// The scroll position is reset so a new dialog starts at the top rather than
					// at a position saved for an earlier track.
					Radio94774.this.trackInfoScrollY = 0;
					Radio94774.this.showingTrackInfo = true;
					Radio94774.this.showDialog(2);
					Radio94774.this.isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's playlist when
	 * present. It persists the mode's name as PLAYLIST_MODE in the shared preferences that
	 * getShuffleMode reads first, and shows the message as a toast when one is given. commit
	 * writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and the activity's playlist and stores its name under
	 * REPEAT_MODE. The playlist receiver forces repeat back to OFF whenever a playlist is loaded
	 * or expanded.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist already matches the activity's, the index work is
				// skipped and only the playback state is copied. When it does not match and is
				// also a different playlist from the new one, the method returns without handing
				// anything over, so the service keeps its own list.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the current item is looked up in the new
					// list, first as an item and then by URI. For example, if the service plays
					// item X at index 4 and the refreshed list has X at index 2, index becomes 2.
					// An index of -1 is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state, so rows drawn from the new playlist show
				// the right play or pause marker.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one click listener, which tells OK from Cancel by its which argument. The
	 * cancel listener covers back presses and outside touches.
	 */
	private void showMessageDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playPaused) {
		// The pause button is shown only when the service is playing and also holds this screen's
		// playlist. Another playlist playing leaves the play button visible here.
		playPaused = (playPaused && this.isPlaylistPlaying());
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playPaused) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playPaused) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cacheFileExists(final String fileName) {
		// Returns false when the cache service is unbound or the name is null or empty, so callers
		// treat the file as missing.
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml, and true otherwise.
	 * onPrepareDialog uses the result to decide between a shoutcast fetch and an immediate empty
	 * result.
	 */
	private boolean isHtmlChanged(final String uri) {
		boolean changed = true;
		if (uri == null) {
			return false;
		}
		if (uri.equals(this.lastBadHtml)) {
			changed = false;
		}
		return changed;
	}

	/**
	 * First step of setting a sound on devices that need the WRITE_SETTINGS grant. OK opens the
	 * system screen for this package with request code 50, and onActivityResult picks the request
	 * up from there. Any other answer, or cancelling, drops it.
	 */
	private void requestWriteSettingsPermission(final int pendingSoundType, final int pendingTrackIndex) {
		this.pendingSoundType = pendingSoundType;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showMessageDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						default: {
							Radio94774.this.pendingSoundType = -1;
							Radio94774.this.pendingTrackIndex = -1;
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
							Radio94774.this.startActivityForResult(intent, 50);
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							Radio94774.this.pendingSoundType = -1;
							Radio94774.this.pendingTrackIndex = -1;
							return;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface dialog) {
					Radio94774.this.pendingSoundType = -1;
					Radio94774.this.pendingTrackIndex = -1;
				}
			});
	}

	private void showToast(final String text) {
		// Null or empty text is ignored, so callers can pass an optional message straight through.
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means none was supplied, so the text colour comes from the toolbar theme
	 * style. If that theme attribute is missing, the previous textColor is kept. Any other value
	 * is used directly. The tint is the theme's secondary colour derived from the text colour. The
	 * play, pause and stop icons take the text colour through an SRC_IN filter, as do the title
	 * and time labels.
	 */
	private void applyThemeColors(final int color) {
		int textColor = color;
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = this.textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
			}
		}
		else {
			this.textColor = textColor;
		}
		this.tintColor = this.textColor;
		final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarTheme), this.textColor);
		}
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.textColor);
		}
		final TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.textColor);
		}
		final ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * soundType is a sound type (1, 2 or 4), and soundTypeName throws on any other value. External storage
	 * must be mounted. Live streams are refused, and so is a ringtone on a device without
	 * telephony.
	 */
	private void startSetSoundService(int trackIndex, final int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item;
			// An out-of-range index gives a null item, which ends in the
			// could-not-get-selected-item toast.
			if (this.playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			}
			else {
				item = null;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.soundTypeName(soundType) }), Toast.LENGTH_LONG).show();
					return;
				}
				if (!this.hasPhoneService() && soundType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService receives the item, the playlist folder and the sound type. It
				// reports back through the RINGTONE_SET or ERROR broadcasts that
				// SetRingtoneReceiver is registered for.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", soundType);
				this.startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.soundTypeName(soundType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the time label on first use and caches it. If the layout has no such view, the call
	 * does nothing.
	 */
	private void setTimeText(final String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Starts a track through the service. It moves the local index, hands the playlist to the
	 * service and sends the play action with TRACK_INDEX. playlistView must already be set up by
	 * onCreate. Nothing is sent when the adapter has no item at that index or the service is not
	 * yet bound.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			final Intent localIntent = new Intent(audioService.getPlayAction(), null, Radio94774.this, audioService.getClass());
			localIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
			Radio94774.this.startService(localIntent);
			// Dropping the cached title view makes refreshPlayerUi look it up again and write the
			// service's now-playing text. That write happens only while this field is null.
			this.trackTitleView = null;
			if (this.serviceBound) {
				this.refreshPlayerUi();
			}
			else {
				this.bindRequested = true;
				this.bindService(localIntent, this.playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackTitle(final String text) {
		// statusText is updated even when the title view cannot be found, so the text still
		// survives recreation.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a sound type to its display name for toasts. The caller must pass 1, 2 or 4.
	 */
	private String soundTypeName(final int soundType) {
		int resId;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return this.getString(resId);
	}

	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Re-expands the playlist from the resource arrays. An empty expander playlist is published as
	 * the manager's current playlist, and the EXPAND request names the arrays and the save file
	 * and asks for a save after expanding. The spinner starts here and stops when
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The application context lets the
	 * request outlive this activity.
	 */
	private void refreshPlaylist() {
		final Intent intent = new Intent("com.pridetia.germanyradio.Radio94774.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio94774_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio94774/radio_playlist_464467_504518_94774";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio94774_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94774_track_files);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94774_track_titles);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94774_track_descriptions);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94774_track_types);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94774_playlist.json");
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Installs or updates the adapter and scrolls back to the saved listIndex. It then runs the
	 * same one-time auto-play as the service connection callback. Whichever of the two runs after
	 * both the playlist and the service exist is the one that starts playback.
	 */
	private void updatePlaylistView() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio94774));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only happens when the service is stopped, or paused on a different
				// playlist. For example, with the service playing another station nothing starts,
				// but both flags are still cleared below.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayOnStart = false;
				return;
			}
			if (this.autoPlayOnStart) {
				final boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					this.playTrack(0);
				}
				this.autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Mode settings live in this shared file. The list position goes into getPreferences(MODE_PRIVATE), which
	 * is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE takes priority and must be a ShuffleMode name, as setShuffleMode
	 * writes it. Without one, the activity's playlist decides, then the service, and SEQUENTIAL is
	 * the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = this.getPrefs();
		final String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first completely visible row as listIndex, using 0 when no row is fully visible.
	 * It also saves the playlist's state name and current index in this activity's private
	 * preferences. updatePlaylistView reads listIndex back to restore the scroll position.
	 */
	private void savePlaylistState() {
		if (this.layoutManager == null) {
			return;
		}
		int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == -1) {
			firstVisible = 0;
		}
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putInt("listIndex", firstVisible);
		if (this.playlist != null) {
			edit.putString("playerState", this.playlist.playbackState.name());
			edit.putInt("currentTrack", this.playlist.getCurrentIndex());
		}
		edit.commit();
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped. The name does not check the playback state.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing;
		if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
			playing = true;
		}
		else {
			playing = false;
		}
		return playing;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the grant is treated as held, so the settings detour is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE rules
		// ringtones out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady is
	 * set, so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean progressWhenReady = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			progressWhenReady = false;
		}
		this.progressWhenReady = progressWhenReady;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Redraws player state only when the service holds this playlist. With a current track it
	 * fills the title when the title view is not cached, shows the position or "0:00", and
	 * schedules progressUpdater a second later while playing. It always syncs the play and pause
	 * buttons.
	 */
	private void refreshPlayerUi() {
		if (this.audioService != null && this.isPlaylistPlaying()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int seekProgress = this.audioService.getPosition();
				String timeText;
				if (seekProgress != -1) {
					timeText = TimeFormatter.format(seekProgress);
				}
				else {
					timeText = "0:00";
				}
				this.setTimeText(timeText);
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the activity's playlist as the manager's current playlist before sending SAVE,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.pridetia.germanyradio.Radio94774.PlaylistManager.action.SAVE", null, this, Radio94774_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94774_playlist.json");
		Radio94774_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		analyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneAllowed && this.hasPhoneService()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationAllowed) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio94774_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper with the style name "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
					this.requestStorageAndSetSound(this.pendingSoundType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent localIntent = new Intent(audioService.getPlayAction(), null, Radio94774.this, audioService.getClass());
				localIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				localIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
				Radio94774.this.startService(localIntent);
				Radio94774.analyticsEventName();
				Radio94774.this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (this.isPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			}
			else {
				if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (this.isPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else {
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
			// playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 1: {
				// Sound requests check WRITE_SETTINGS first and storage second. The method reports
				// the menu event handled even while permission dialogs are still pending.
				if (this.ringtoneAllowed) {
					if (this.canWriteSettings()) {
						this.requestStorageAndSetSound(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.requestStorageAndSetSound(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.requestStorageAndSetSound(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							final String description = this.describeItem(item);
							// An item with no describable text is shared as the listening_to
							// sentence around the app name.
							final String text = description.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) }) : description;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					// Queues a cache download for downloadable, non-live items. The bound cache
					// service is called directly, and without it a DOWNLOAD intent starts the
					// service with auto-play off.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadFile(item.uri);
							return true;
						}
						final Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item.uri);
						intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
						this.startService(intent);
						return true;
					}
				}
				break;
			}
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download-then-play. A play PendingIntent is built that carries the track
						// index, playlist id, manager action prefix and title, plus a second
						// PendingIntent that reloads the playlist file. The cache service fires it
						// once the download completes. Each PendingIntent gets its own IdGenerator
						// request code, so the system does not merge it with an earlier one.
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94774_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
						}
						final Intent loadIntent = Radio94774_PlaylistManager.createLoadIntent(this, "Radio94774_playlist.json");
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}
							Radio94774.analyticsEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			case 13: {
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						final Intent deleteIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// Resetting progress on the service's current track also resets the player
					// position. For any other track only the cache's stored progress is zeroed,
					// which needs the cache service bound.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						this.audioService.resetPosition();
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
						}
						changed = true;
					}
					else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 17: {
				// Stop and pause from the menu act only on the track the service is currently
				// playing from this playlist.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			}
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			}
			case 14:
			case 15: {
				this.playTrack(itemId);
				Radio94774.analyticsEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
			case 6: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for that dialog reads it to start the lookup.
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio94774_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		(this.playlistView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
		this.playlistView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
		if (this.themeColor == -1) {
			this.themeColor = AppUtils.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending lookup counts as restoring track info, which later selects a zero
			// maximum age for the playlist load.
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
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
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and notification launches do not auto-play. The AutoPlayTrack extra is still
		// read for every launch.
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
		if (!Radio94774_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94774_track_types, R.array.Radio94774_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				// A normal start accepts a saved playlist file up to one day old. While track info
				// is shown or restoring, the maximum age is 0.
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				else {
					maxAge = 0L;
				}
				this.loadPlaylistFromFile(maxAge);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio94774/radio_playlist_464467_504518_94774";
				final Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, R.array.Radio94774_track_files, R.array.Radio94774_track_titles, R.array.Radio94774_track_descriptions, R.array.Radio94774_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = this.getClass().getName();
				this.playlist = loaded.build();
				this.updatePlaylistView();
			}
		}
		else {
			// The manager is already loading, so its broadcast will deliver the playlist. On a
			// fresh start, expandability is still computed so the refresh action appears, and the
			// spinner starts when an expansion is in progress.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94774_track_types, R.array.Radio94774_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio94774_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuShown) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the refresh, so the rebuilt list can scroll
				// back to the same row.
				this.savePlaylistState();
				this.refreshPlaylist();
				Radio94774.analyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// The share text comes from the service's now-playing text when it has a current track
			// and that text is not the no_track string, with a remote item's URI appended.
			// Otherwise it comes from describeItem on the playlist's current item. The last
			// fallback is the listening_to sentence around the app name.
			case R.id.share: {
				String shareText = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
					}
					final AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.playlist.getCurrentItem());
				}
				String text;
				if (shareText.length() == 0) {
					text = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
				}
				else {
					text = shareText;
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries change the mode without a toast and report handled as false, so
			// super also receives the item.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackInfoTitle;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					}
					else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(trackInfoTitle);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after the new description
							// text has been laid out. Scrolling earlier would be clamped to the
							// old content height.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
					return;
				}
			}
		}
		else if (id == 3) {
			// Picks the lookup by item kind. Live streams get a shoutcast fetch when isHtmlChanged
			// allows it, and otherwise an immediate empty result. Assets are read through an
			// AssetFileDescriptor. Everything else is fetched by URI. Each task is stored in
			// pendingTask so it can be cancelled.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isHtmlChanged(item.uri)) {
						this.pendingItem = item;
						final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio94774$15(this, item));
						this.pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingItem = item;
				final TrackInfoCallback callback = new Radio94774$16(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.pendingTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// The asset path is the playlist folder joined to the URI when a folder is
						// set. For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3",
						// while an empty or null folder opens "a.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						// When the asset cannot be opened, the pending lookup is cleared and the
						// failure handling is posted to the handler instead of starting a task.
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Radio94774$17(this, item));
						}
						return;
					}
				}
				final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				this.pendingTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Nothing to look up, so the progress dialog is dismissed and a toast says the track
			// info is unavailable.
			if (this.handler != null) {
				this.handler.post(new Radio94774$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetSoundService(this.pendingTrackIndex, 1);
					break;
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetSoundService(this.pendingTrackIndex, 2);
					break;
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetSoundService(this.pendingTrackIndex, 4);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio94774_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		this.refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio94774_PlaylistManager.isSaving(this)) {
			this.savePlaylistToFile();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// unbindService is called only when a bind was requested or connected, because unbinding a
		// connection that was never bound throws.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.progressBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			"com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with repeat OFF and the stored shuffle mode, then sync the service and redraw. NOT_LOADED
	 * starts an expansion from the resource arrays. ERROR stops the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the activity's playlist is replaced, since it asks whether the
				// service had no playlist or was following the old one. Only in that case is the
				// new list handed to the service below.
				final boolean serviceFollowsPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio94774.this.playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio94774.this.getShuffleMode();
				final Playlist currentPlaylist = Radio94774_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Radio94774.this.playlist = currentPlaylist;
					Radio94774.this.playlist.repeatMode = repeatMode;
					Radio94774.this.playlist.shuffleMode = shuffleMode;
					Radio94774.this.syncServicePlaylist(Radio94774.this.playlist);
					Radio94774.this.updatePlaylistView();
					// After a load the playlist is written back to file. An expansion skips this
					// step, because the EXPAND request already asked the manager to save.
					Radio94774.this.savePlaylistToFile();
					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(Radio94774.this.playlist);
						audioService.playerType = 3;
					}
					Radio94774.this.refreshPlayerUi();
					if (audioService != null && Radio94774.this.isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
						blinker.start();
					}
				}
				return;
			}
			if ("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio94774.this.refreshPlaylist();
				return;
			}
			if ("com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean serviceFollowsPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio94774.this.playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio94774.this.getShuffleMode();
				final Playlist currentPlaylist = Radio94774_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Radio94774.this.playlist = currentPlaylist;
					Radio94774.this.playlist.repeatMode = repeatMode;
					Radio94774.this.playlist.shuffleMode = shuffleMode;
					Radio94774.this.syncServicePlaylist(Radio94774.this.playlist);
					Radio94774.this.updatePlaylistView();
					if (serviceFollowsPlaylist) {
						audioService.setPlaylist(Radio94774.this.playlist);
						audioService.playerType = 3;
					}
				}
				Radio94774.this.stopRefreshAnimation();
				return;
			}
			// The combined test matches only ERROR broadcasts, so PLAYLIST_SAVED ends with no
			// action.
			if (!"com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.germanyradio.Radio94774.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING: {
							return;
						}
						case ERROR_LOADING: {
							return;
						}
						case ERROR_EXPANDING: {
							Radio94774.this.stopRefreshAnimation();
							return;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the UI. Broadcasts are ignored unless the service holds
	 * this screen's playlist. Each state change also redraws the rows so the playing-track marker
	 * follows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the seek bar, time and buttons and stops the blink with the
					// label left visible. The title is cleared unless it is null or already shows
					// no_track.
					case Stopped: {
						if (progressBar == null) {
							progressBar = (SeekBar) Radio94774.this.findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							break;
						}
						Radio94774.this.setTrackTitle("");
						break;
					}
					// Playing goes through refreshPlayerUi, which also restarts the one-second
					// progress updates, because progressUpdater stops posting itself once playback
					// pauses.
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Preparing shows the service's now-playing text and the pause button before
					// audio starts, and resets the position to zero.
					case Preparing: {
						if (audioService != null) {
							Radio94774.this.setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					default: {
						break;
					}
				}
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setTimeText(TimeFormatter.format(intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0)));
				}
			}
			else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText;
				// An empty now-playing text shows no_track. When the service is stopped and the
				// title holds something other than no_track, the title is blanked instead of
				// showing the new text.
				if ((nowPlayingText = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT")) == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Radio94774.this.statusText != null && !Radio94774.this.statusText.equals(Radio94774.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Radio94774.this.setTrackTitle(nowPlayingText);
			}
			else if (!"com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action) && "com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio94774.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles cache entries with the files on disk and the current playback state.
	final class CacheSyncTask extends AsyncTask {
		Radio94774 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Returns whether any cache entry changed, so onPostExecute redraws the list only when
			// needed. The loop checks isCancelled on each track, so onStop's cancel ends it early.
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// On another playlist AudioItem.empty() takes the place of the current item.
					// Every later use of isCurrentItem is paired with isCurrentPlaylist, so no
					// track is treated as current here.
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An entry marked cached loses that mark when caching is disabled
								// or its file is gone. A DOWNLOADED entry not yet marked becomes
								// cached when its file exists, and otherwise resets to NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setInCache(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setInCache(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, queued downloadable non-live tracks
								// are started. A PLAYING or STREAMING mark on a track the service
								// is not playing is reset to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while it is paused. Any other state leaves its mark as it
							// is.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									}
									else {
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else {
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setInCache(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setInCache(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is unboxed as the changed flag. A cancelled task or an unchanged cache
			// leaves the list as drawn.
			if (!this.isCancelled() && (boolean) result && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
