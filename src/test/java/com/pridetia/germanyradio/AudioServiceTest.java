/*
 * Robolectric tests that bind AudioService and give it a three-item playlist of localhost URLs
 * titled A, B and C. They drive the service with PLAY, PAUSE, NEXT, PREVIOUS and STOP intents
 * through Host. They then read back the state broadcasts, the now-playing text, the foreground
 * notification and the current item. Each send delivers its intent and idles the main looper, so
 * the service's reaction and broadcasts are complete before assertions run. Playback runs on
 * ShadowMediaPlayer, whose time advances when the looper idles for a duration.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by its intents, as the screens and notifications drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.pridetia.germanyradio.";
	private Host host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		host = new Host();
		host.listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
				PREFIX + "broadcast.ERROR");
		// The connection callback runs on the main looper, so the list is filled only by the idle
		// below.
		final List<AudioService> bound = new ArrayList<AudioService>();
		host.app.bindService(new Intent(PREFIX + "audio.action.START", null, host.app, AudioService.class),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						bound.add((AudioService) ((ServiceBinder) binder).serviceReference.get());
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, 0);
		shadowOf(Looper.getMainLooper()).idle();
		service = bound.get(0);
		// Confirms the bound instance is the one Host reports as running.
		assertSame(host.service(AudioService.class), service);

		// The second argument names the screen class that playPauseResumeAndStop expects the
		// notification to open.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio94772/radio_playlist_464467_504518_94772",
				"com.pridetia.germanyradio.Radio94772");
		playlist = expander.expand(new String[] { "http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3",
				"http://localhost:8000/c.mp3" }, new String[] { "A", "B", "C" }, new String[] { "", "", "" },
				new String[] { "file", "file", "file" }).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, Integer index) {
		Intent intent = new Intent(PREFIX + "audio.action." + action, null, host.app, AudioService.class);
		// Without an index the intent carries no TRACK_INDEX extra, as for a PLAY that resumes
		// after PAUSE.
		if (index != null) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		}
		host.start(intent);
		host.deliver();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : host.broadcasts) {
			// Only STATE_CHANGED broadcasts count; their STATE extras, in order, give the
			// transition history.
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playPauseResumeAndStop() {
		send("PLAY", 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("B", service.getNowPlayingText());
		assertEquals("B", host.last(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.pridetia.germanyradio.Radio94772", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		send("PAUSE", null);
		send("PLAY", null);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		// Resuming keeps index 1, so a PLAY without an index continues the current item.
		assertEquals(1, playlist.getCurrentIndex());

		send("STOP", null);
		assertTrue(service.isStopped());
		// After STOP the position is -1 and the now-playing text falls back to the no_track
		// string.
		assertEquals(-1, service.getPosition());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousWrapAroundInOrder() {
		// From the last item C, NEXT wraps to A and PREVIOUS wraps back to C.
		send("PLAY", 2);
		send("NEXT", null);
		assertEquals("A", service.getCurrentItem().title);
		send("PREVIOUS", null);
		assertEquals("C", service.getCurrentItem().title);
	}

	@Test
	public void shuffleNeverRepeatsTheCurrentItem() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send("PLAY", 0);
		// Ten NEXT steps each check that shuffle does not pick the item that is playing.
		for (int i = 0; i < 10; i++) {
			AudioItem before = service.getCurrentItem();
			send("NEXT", null);
			assertNotEquals(before.title, service.getCurrentItem().title);
		}
	}

	/** The end of an item moves on by the repeat mode: one track again, all tracks round, or stop at the end. */
	@Test
	public void endOfItemFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		// 121 s of looper time passes the end of the item; with ONE_TRACK, C plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("C", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of C wraps round to A.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("A", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Restarts C so that OFF is tested from the last item, where the end stops playback.
		send("PLAY", 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayerErrorStopsAndBroadcastsError() {
		// A 120,000 ms item whose player reports an error with extra -1004 one second in; idling
		// for 2 s reaches it.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(120000, 0);
		broken.scheduleErrorAtOffset(1000, 1, -1004);
		// Registered for the URL of item 0, so PLAY 0 uses this media info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/a.mp3"), broken);
		send("PLAY", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Stopped", states().get(states().size() - 1));
		// The error message carries the player's extra code.
		assertTrue(host.last(PREFIX + "broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("-1004"));
	}
}
