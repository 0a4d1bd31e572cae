/*
 * Plays a Playlist one item at a time through a single MediaPlayer. onStartCommand maps the action
 * intents to play, pause, stop or a Playlist step; prepare builds a fresh player, whose prepared,
 * completion and error callbacks carry playback on to the next item or to a stop. Every state
 * change passes through setState, which broadcasts it and enters or leaves the foreground with a
 * notification. A PLAY for a playlist not yet held waits in pendingPlaylistId until a manager
 * calls onPlaylistLoaded, which is posted to the main thread where onStartCommand also runs.
 */
package com.pridetia.germanyradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a playlist with MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents and bound by the station screens, it tells them what it does through local broadcasts and keeps
 * a notification that leads back to the station's screen while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Paused is only entered from Playing;
	 * Stopped always goes with a released player.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.pridetia.germanyradio.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks. */
	private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Written by the screens; nothing depends on it. */
	public int playerType;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText;
	private boolean autoResume;
	/**
	 * Id and track index of a PLAY request waiting for its playlist; cleared once the matching
	 * playlist arrives or its load intent is cancelled.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing but still returns START_NOT_STICKY, so
		// the system does not recreate the service after killing it.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
			if (ACTION_NEXT.equals(action)) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
			} else {
				playlist.previous();
			}
			prepare(playlist.getCurrentItem());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Only clears the static reference if no newer instance has replaced it.
		if (running.get() == this) {
			running = new WeakReference<AudioService>(null);
		}
		super.onDestroy();
	}

	/* *** Playback *** */

	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// A playlist id other than the held one starts a load instead of playing: the title is
		// broadcast as the now-playing text and the request waits for onPlaylistLoaded. Without a
		// load intent nothing plays until some manager reports that id.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Play once the station's manager has loaded that playlist (onPlaylistLoaded).
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
					// A cancelled load intent drops the wait, so a later onPlaylistLoaded for this
					// id is ignored.
					fail(e.getMessage() == null ? e.toString() : e.getMessage());
				}
			}
		} else if (playlist == null) {
			return;
		} else if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
			playIndex(index);
		} else if (state == PlaybackState.Paused) {
			resume();
		} else {
			playIndex(playlist.getCurrentIndex());
		}
	}

	private void playIndex(int index) {
		// An invalid index falls back to the current index, then to 0; e.g. index 7 on a five-item
		// list with current index 2 plays item 2.
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Same item paused resumes; same item playing or preparing is left alone; another item, or
		// any item while stopped, is prepared anew. A null currentItem never matches, so it always
		// prepares.
		if (item.isSameAs(currentItem) && state == PlaybackState.Paused) {
			resume();
		} else if (!item.isSameAs(currentItem) || state == PlaybackState.Stopped) {
			prepare(item);
		}
	}

	private void prepare(AudioItem item) {
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		currentItem = item;
		if (item == null) {
			// A null item ends in Stopped with no player.
			setState(PlaybackState.Stopped);
			return;
		}
		setNowPlayingText(describe(item));
		// Screens hear of the new track before it is prepared, with its text already set.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset names are relative to the playlist's folder when it has one: folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor file = getAssets().openFd(path);
				try {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				} finally {
					// The descriptor is closed once the player has taken its source, whether or
					// not setDataSource succeeded.
					file.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparing is broadcast and the foreground entered before the asynchronous prepare,
			// which ends in onPrepared or onError.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Exceptions without a message fall back to their toString so the error broadcast
			// always carries text.
			fail(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	private void resume() {
		// Needs a held player; it is reached only in the Paused state, which pause enters with a
		// live player.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Clearing the text makes getNowPlayingText fall back to the no_track string.
		currentItem = null;
		nowPlayingText = null;
		setState(PlaybackState.Stopped);
	}

	private void fail(String message) {
		// Stopping first means the Stopped broadcast reaches the screens before the ERROR
		// broadcast.
		stop();
		Intent error = broadcast(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When the playlist does not advance on its own, playback stops and the notification goes.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			prepare(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// after it.
		return true;
	}

	/* *** State and broadcasts *** */

	private void setState(PlaybackState newState) {
		state = newState;
		Intent changed = broadcast(BROADCAST_STATE_CHANGED);
		changed.putExtra(EXTRA_STATE, state.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
		// Stopped leaves the foreground and removes the notification; every other state rebuilds
		// it, so its title follows the now-playing text at each state change.
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent changed = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		changed.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** The item's title and its non-empty artist, album and year, as the screens show a track. */
	private static String describe(AudioItem item) {
		StringBuilder details = new StringBuilder();
		for (String part : new String[] { item.artist, item.album, item.year }) {
			if (!TextUtils.isEmpty(part)) {
				// Details are joined with commas: title "Song", artist "A", empty album and year
				// "1999" give "Song (A, 1999)"; an empty title is replaced by the uri.
				details.append(details.length() > 0 ? ", " : "").append(part);
			}
		}
		String title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
		return details.length() > 0 ? title + " (" + details + ")" : title;
	}

	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android O; creating one again with the same id keeps a
			// single channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (playlist != null && playlist.name != null) {
			// The playlist's name is used as the class name of the screen to open, with
			// fromNotification set for it.
			Intent screen = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
		}
		return builder.build();
	}

	/* *** What the screens call *** */

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list; the item in play keeps playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A paused item resumes only when autoResume is set; a playing item is never touched here.
		if (autoResume && state == PlaybackState.Paused) {
			resume();
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the item plays from the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** Milliseconds into the item, or -1 while nothing is prepared. */
	public int getPosition() {
		// MediaPlayer is asked only in Playing or Paused, when it has a position.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText == null ? getString(R.string.no_track) : nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// With no playlist the mode reads as SEQUENTIAL, and setRepeatMode likewise does nothing.
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Whether a paused item resumes by itself when a playlist is handed over. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** Plays the current item from its start again. */
	public void resetPosition() {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// Only a playing or paused player is rewound, and the screens get position 0
			// broadcast.
			player.seekTo(0);
			Intent moved = broadcast(BROADCAST_POSITION_CHANGED);
			moved.putExtra(EXTRA_SEEK_POSITION, 0);
			LocalBroadcastManager.getInstance(this).sendBroadcast(moved);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	/* *** Hooks of the playlist managers (worker threads) *** */

	/** A manager loaded p: play it if a PLAY request was waiting for that playlist. */
	public static void onPlaylistLoaded(final Playlist p) {
		// Managers call this from worker threads, so the check and the handover run on the main
		// thread through mainHandler.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running.get();
				// Only a load whose id matches the waiting request plays; other or stale loads are
				// ignored and the held playlist stays.
				if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = p;
					// The stored index goes through playIndex, so -1 or an out-of-range value
					// falls back to the current or first item.
					service.playIndex(service.pendingIndex);
				}
			}
		});
	}

	/** A manager expanded source; the screens hand the expanded list over themselves. */
	public static void onPlaylistExpanded(Playlist source) {
	}
}
