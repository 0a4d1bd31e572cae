/*
 * Opens every station screen from the launcher and uses it: buttons, row taps, context and options
 * menus, rotation, the Up button and a launch from the notification. Each test has its own Host,
 * whose AudioService is the instance the screens bind, and setup serves the station's tracks
 * before any screen opens. Most tests call open, which waits for two rows and playback. Clicks go
 * through click, which delivers started intents and idles the main looper so the screen shows the
 * change before it is checked. tearDown destroys both screens and closes the server.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Every station screen, opened from the launcher and used as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

	/**
	 * Host.screens yields one parameter per station screen the manifest names.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> stations() throws Exception {
		return Host.screens();
	}

	private final String station;
	private Host host;
	private StationServer server;
	private AudioService service;
	private ActivityController<MainActivity> launcher;
	private ActivityController<? extends Activity> screen;

	public StationScreenTest(String station) {
		this.station = station;
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Host keeps one instance per service class, so this is the AudioService the screens bind.
		service = host.service(AudioService.class);
		server = new StationServer();
		Host.serve(server, host.app, station);
	}

	/** Closes the screens too: their receivers would otherwise hear the next test's broadcasts. */
	@After
	public void tearDown() {
		// Either may be null: the notification test never opens the launcher, and an early failure
		// can leave both unset.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		if (launcher != null) {
			launcher.pause().stop().destroy();
		}
		server.close();
	}

	private Activity activity() {
		return screen.get();
	}

	/** Opens the station from the launcher and waits until its list shows and the first track plays. */
	private void open() throws Exception {
		launcher = Robolectric.buildActivity(MainActivity.class).setup();
		ListView stations = (ListView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
		int position = -1;
		for (int i = 0; i < stations.getCount(); i++) {
			if (stations.getItemAtPosition(i).equals("Radio " + station)) {
				position = i;
			}
			// The launcher list must also be sorted: each title compares below the one after it.
			assertTrue(i == 0 || stations.getItemAtPosition(i - 1).toString().compareTo(stations.getItemAtPosition(i).toString()) < 0);
		}
		shadowOf(stations).performItemClick(position);
		Intent started = shadowOf(launcher.get()).getNextStartedActivity();
		// Robolectric only records the started intent, so the screen is built from it by its class
		// name.
		screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
		host.runUntil(() -> rows() == 2 && service.isPlaying());
	}

	private int rows() {
		return Host.rows(activity());
	}

	private View row(int position) {
		return Host.row(activity(), position);
	}

	private void contextItem(int position, int titleRes) {
		Host.contextItem(activity(), position, titleRes);
	}

	private int streamRow() {
		// Each screen shows two rows, one live stream and one file; this gives 0 when the
		// playlist's first item is the stream, else 1, and 1 - streamRow() is the file row.
		return service.getPlaylist().getItem(0).type.isLiveStream() ? 0 : 1;
	}

	private boolean visible(int id) {
		return activity().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) activity().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity().findViewById(id).performClick();
		// A button may start AudioService by intent, which runs only once delivered; idling
		// afterwards lets the screen handle the replies.
		host.deliver();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
		open();
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("com.pridetia.germanyradio.Radio" + station, service.getPlaylist().name);
		// The current item's address is the stream of the first files entry, so every station
		// lists a playlist-type entry first.
		assertTrue(Host.streamOf(Host.array(host.app, station, "files")[0]).equals(service.getCurrentItem().uri));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
	}

	@Test
	public void playPauseAndStopButtons() throws Exception {
		open();
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		Set<Integer> blinks = new HashSet<Integer>();
		// Six steps of 300 ms: a paused screen blinks the time, so exactly two visibility values
		// must be seen.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			blinks.add(activity().findViewById(R.id.time_current).getVisibility());
		}
		assertEquals(2, blinks.size());

		click(R.id.play);
		host.runUntil(() -> service.isPlaying());
		assertTrue(visible(R.id.pause));

		click(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(visible(R.id.play));
		// Stopping resets the time shown to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception {
		open();
		row(1).performClick();
		host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
		assertEquals(service.getPlaylist().getItem(1).uri, service.getCurrentItem().uri);
	}

	@Test
	public void trackInfoShowsTheStreamStatus() throws Exception {
		open();
		contextItem(streamRow(), R.string.audio_context_menu_track_info);
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		// 12, 9 and 128 are the values Host.serve hands to putStatus; the status text is the
		// failure message.
		assertTrue(status, status.contains(activity().getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status.contains(activity().getString(R.string.metadata_bitrate, 128)));
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Song of " + station));
	}

	@Test
	public void aFailedStreamStatusIsNotAskedForAgain() throws Exception {
		// The page at /7.html is replaced by HTML that is not a status page, so reading the stream
		// status fails.
		server.put("/7.html", "text/html", "<html><body>not a status page</body></html>".getBytes("UTF-8"));
		open();
		for (int attempt = 0; attempt < 2; attempt++) {
			// Resetting makes getLatestDialog return this attempt's dialog rather than the one
			// before.
			ShadowDialog.reset();
			contextItem(streamRow(), R.string.audio_context_menu_track_info);
			host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		}
		// Two requests for track info fetch the page only once: the failure is remembered.
		assertEquals(1, server.requestCount("/7.html"));
	}

	@Test
	public void trackInfoShowsTheFileTags() throws Exception {
		// Tags are registered before the screen opens, keyed by the file's DataSource, so the
		// lookup finds them.
		String news = Host.array(host.app, station, "files")[1];
		DataSource source = DataSource.toDataSource(news, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "News");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + station);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + station);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		contextItem(1 - streamRow(), R.string.audio_context_menu_track_info);
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		Dialog info = ShadowDialog.getLatestDialog();
		if (station.equals("94772") || station.equals("94794")) {
			// 94772 has no track-info helpers and 94794's own file callback passes no tags: title and description only.
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
			return;
		}
		assertEquals("Artist " + station, ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Album " + station, ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
	}

	/** The ACTION_SEND intent the screen started, unwrapped from a chooser. */
	private Intent sent() {
		Intent started = shadowOf(activity()).getNextStartedActivity();
		// The share intent may come wrapped in a chooser; its EXTRA_INTENT is then the
		// ACTION_SEND.
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		open();
		contextItem(1, R.string.audio_context_menu_share);
		Intent send = sent();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String[] files = Host.array(host.app, station, "files");
		String[] titles = Host.array(host.app, station, "titles");
		// Row 1's share text is listening_to with its title and file address; the menu's share
		// below uses the now-playing text and current address.
		assertEquals(activity().getString(R.string.listening_to, titles[1] + " " + files[1]), send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity()).clickMenuItem(R.id.share);
		send = sent();
		assertEquals(activity().getString(R.string.listening_to, service.getNowPlayingText() + " " + service.getCurrentItem().uri),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuRefreshShuffleRepeatStopAndGoToCurrent() throws Exception {
		open();
		// Broadcasts from open are cleared, so last() sees only what the refresh sends.
		host.broadcasts.clear();
		String prefix = "com.pridetia.germanyradio.Radio" + station + ".PlaylistManager.broadcast.";
		host.listen(prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED");
		// Counting requests first makes the wait need exactly one new fetch of the station's
		// playlist file.
		int requests = server.requestCount("/radio" + station + "/live.pls");
		shadowOf(activity()).clickMenuItem(R.id.refresh);
		host.runUntil(() -> server.requestCount("/radio" + station + "/live.pls") == requests + 1
				&& host.last(prefix + "PLAYLIST_SAVED") != null && rows() == 2);

		shadowOf(activity()).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		shadowOf(activity()).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// A refreshed list keeps the chosen shuffle mode.
		host.broadcasts.clear();
		shadowOf(activity()).clickMenuItem(R.id.refresh);
		host.runUntil(() -> host.last(prefix + "PLAYLIST_SAVED") != null && rows() == 2);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		shadowOf(activity()).clickMenuItem(R.id.goto_current_track);
		// After the refreshes there is no current track, and going to it shows a toast instead.
		assertEquals(activity().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(activity()).clickMenuItem(R.id.stop);
		// The stop is sent to the service as an intent, so it must be delivered before the check.
		host.deliver();
		assertTrue(service.isStopped());
	}

	@Test
	public void keepsItsStateAcrossRotationAndGoesUpToTheLauncher() throws Exception {
		open();
		Playlist playing = service.getPlaylist();
		// recreate stands for a rotation: the screen must reconnect to the same playing service
		// and playlist id.
		screen.recreate();
		host.runUntil(() -> rows() == 2 && visible(R.id.pause));
		assertTrue(service.isPlaying());
		assertEquals(playing.id, service.getPlaylist().id);

		shadowOf(activity()).clickMenuItem(android.R.id.home);
		// Up starts MainActivity and finishes the station screen.
		Intent up = shadowOf(activity()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity().isFinishing());
	}

	@Test
	public void fromTheNotificationItDoesNotStartPlaying() throws Exception {
		// The screen is opened directly, with no launcher, marked as coming from the notification.
		Intent intent = new Intent().setClassName(host.app, "com.pridetia.germanyradio.Radio" + station)
				.putExtra("fromNotification", true);
		screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		host.runUntil(() -> rows() == 2);
		// A second of looper time and a delivery give any delayed start the chance to run; the
		// service must still be stopped with no current item, though a playlist is loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.deliver();
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertNotNull(service.getPlaylist());
	}
}
