/*
 * Drives each station's playlist manager service through start intents and checks the local
 * broadcasts it sends back, and the static playlist it leaves behind. Host delivers each started
 * intent to one service instance per class and records the broadcasts. The manager's static
 * playlist is read and set by reflection, matched by signature alone. Setup has to serve the
 * station's tracks and register the listener before any test starts an intent. Each test then
 * starts intents and calls Host.await, which delivers, idles the main looper and polls until the
 * wanted broadcast is recorded.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** LOAD, EXPAND, SAVE and CANCEL of every station's playlist manager, through intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras use this shared prefix, while actions and broadcasts use the per-station prefix built
	 * in the constructor.
	 */
	private static final String EXTRA = "com.pridetia.germanyradio.PlaylistManager.extra.";

	/**
	 * Host.stations yields one parameter per playlist manager the manifest names, so the tests
	 * show as Radio plus the number.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static List<Object[]> stations() throws Exception {
		return Host.stations();
	}

	private final String station;
	private final String prefix;
	private Host host;
	private StationServer server;

	public PlaylistManagerTest(String station) {
		this.station = station;
		// For station 94772 this gives "com.pridetia.germanyradio.Radio94772.PlaylistManager.", to
		// which "action." or "broadcast." and a name are appended.
		this.prefix = "com.pridetia.germanyradio.Radio" + station + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = new StationServer();
		Host.serve(server, host.app, station);
		// ERROR is heard too, so a failing run still shows every broadcast in the timeout message
		// of Host.runUntil.
		host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	@After
	public void tearDown() {
		// expandFailsWhenTheStationPlaylistIsUnreachable closes the server and then puts a fresh
		// one here, so this close always has an open server to close.
		server.close();
	}

	private Class<?> manager() throws ClassNotFoundException {
		return Class.forName("com.pridetia.germanyradio.Radio" + station + "_PlaylistManager");
	}

	/** The manager's static playlist setter or getter, whatever its name. */
	private Method playlistAccessor(boolean setter) throws ClassNotFoundException {
		for (Method method : manager().getDeclaredMethods()) {
			// A setter takes exactly one Playlist; a getter takes nothing and returns a Playlist;
			// the first static match found is returned.
			if (Modifier.isStatic(method.getModifiers()) && (setter
					? method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class
					: method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
				// The accessor need not be public, and invoking a non-public method without this
				// throws IllegalAccessException.
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no static playlist accessor");
	}

	private Intent intent(String action) throws ClassNotFoundException {
		// The explicit component lets Host.deliver find the service by the manager's class name.
		return new Intent(prefix + "action." + action, null, host.app, manager());
	}

	private int array(String name) {
		// getIdentifier returns 0 when no such array exists, and that 0 would be sent as the
		// extra.
		return host.app.getResources().getIdentifier("Radio" + station + "_track_" + name, "array", host.app.getPackageName());
	}

	private Intent expandIntent(String filename) throws Exception {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.app);
		template.path = "Radio" + station + "/radio_playlist_464467_504518_" + station;
		template.ownerClassName = "com.pridetia.germanyradio.Radio" + station;
		// The manager's static playlist is set to the built template before EXPAND; its path and
		// owner name come back after LOAD as PLAYLIST_ID and name.
		playlistAccessor(true).invoke(null, template.build());
		// The arrays go as resource ids; SAVE_AFTER_EXPANDING is what makes the PLAYLIST_SAVED
		// broadcast the tests wait for.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandsThroughTheStationServerSavesAndLoadsBack() throws Exception {
		String file = "Radio" + station + "_playlist.json";
		host.start(expandIntent(file));
		host.await(prefix + "broadcast.PLAYLIST_SAVED");
		// EXPANDED must be the first broadcast recorded, ahead of SAVED.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", host.actions().get(0));
		Playlist expanded = (Playlist) playlistAccessor(false).invoke(null);
		String[] files = Host.array(host.app, station, "files");
		String[] types = Host.array(host.app, station, "types");
		for (int i = 0; i < files.length; i++) {
			// Playlist-type entries are looked up by their stream address, e.g. ".../live.pls"
			// becomes ".../live"; each must be a live stream exactly when its type is playlist.
			String uri = "playlist".equals(types[i]) ? Host.streamOf(files[i]) : files[i];
			AudioItem item = expanded.getItem(expanded.indexOfUri(uri));
			assertEquals("playlist".equals(types[i]), item.type.isLiveStream());
		}

		// Clearing the static playlist makes the following checks depend only on what LOAD reads
		// from the saved file.
		playlistAccessor(true).invoke(null, (Playlist) null);
		host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", file));
		Intent loaded = host.await(prefix + "broadcast.PLAYLIST_LOADED");
		Playlist back = (Playlist) playlistAccessor(false).invoke(null);
		assertEquals("Radio" + station + "/radio_playlist_464467_504518_" + station, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After loading, the playlist's folder holds the expanded playlist's id, and items must
		// match in the same order.
		assertEquals(expanded.id, back.folder);
		assertEquals("com.pridetia.germanyradio.Radio" + station, back.name);
		assertEquals(expanded.size(), back.size());
		for (int i = 0; i < back.size(); i++) {
			AudioItem item = back.getItem(i);
			assertTrue(item.isSameAs(expanded.getItem(i)));
			assertEquals(expanded.getItem(i).title, item.title);
			assertEquals(expanded.getItem(i).description, item.description);
		}
	}

	@Test
	public void loadTellsWhyNothingLoaded() throws Exception {
		host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "Radio" + station + "_missing.json"));
		// A file that was never saved reports NOT_FOUND.
		assertEquals("NOT_FOUND", status(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")));

		host.start(expandIntent("Radio" + station + "_playlist.json"));
		host.await(prefix + "broadcast.PLAYLIST_SAVED");
		// The saved file becomes older than the 10 ms MAX_AGE sent below, so LOAD refuses it as
		// STALE.
		Thread.sleep(20);
		// Without clearing, await would return the earlier NOT_FOUND broadcast at once.
		host.broadcasts.clear();
		host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "Radio" + station + "_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", status(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")));
	}

	@Test
	public void expandFailsWhenTheStationPlaylistIsUnreachable() throws Exception {
		// With the server closed the station playlist cannot be fetched, so EXPAND ends in ERROR
		// with ERROR_EXPANDING.
		server.close();
		host.start(expandIntent("Radio" + station + "_playlist.json"));
		assertEquals("ERROR_EXPANDING", status(host.await(prefix + "broadcast.ERROR")));
		server = new StationServer();
	}

	@Test
	public void cancelStopsTheWorkThatFollows() throws Exception {
		// CANCEL goes in first; both intents reach the same service instance in order, so the
		// EXPAND that follows is cancelled: the first broadcast is an ERROR with
		// CANCELLED_EXPANDING and no EXPANDED is ever sent.
		host.start(intent("CANCEL"));
		host.start(expandIntent("Radio" + station + "_playlist.json"));
		host.await(prefix + "broadcast.ERROR");
		assertEquals("CANCELLED_EXPANDING", status(host.broadcasts.get(0)));
		assertNull(host.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
	}
}
