/*
 * Robolectric tests that start AudioCacheService with DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE
 * intents and check its files, cache states and local broadcasts. The intents fetch from a
 * StationServer on a free local port. Robolectric only queues services that the code starts, so
 * runStartedServices drives the listed helper services with their intents and keeps every other
 * started intent for assertions. await repeatedly idles the main looper and runs those helpers
 * until a condition holds, letting background work finish. Each test gets a fresh service, server
 * and receiver.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The cache jobs, sent to AudioCacheService as the screens send them, against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PKG = "com.pridetia.germanyradio.";
	private static final String EXTRA = PKG + "extra.";
	/**
	 * Services the cache code starts to do its work. runStartedServices runs these and only
	 * records the others.
	 */
	private static final List<String> HELPERS = Arrays.asList(PKG + "FileDownloader", PKG + "AudioCacheLoader",
			PKG + "AudioCacheSaver", PKG + "AudioCacheUpdater");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per helper class, created at its first start and reused, so later intents
	 * reach the same running instance; tearDown destroys them all.
	 */
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	private final List<Intent> otherStarts = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private StationServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * A shared counter, so every startCommand to the service or to a helper gets a distinct id.
	 */
	private int startId;
	private String hostTmpdir;

	@Before
	public void setUp() throws IOException {
		// Android points java.io.tmpdir at the app's cache directory; Robolectric leaves the host's.
		hostTmpdir = System.getProperty("java.io.tmpdir");
		// tearDown restores the host value saved above.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		int port;
		// Port 0 asks the system for a free port, which StationServer then binds.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new StationServer(port);
		base = "http://localhost:" + port;
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(PKG + "AudioCache.broadcast." + action);
		}
		// Only broadcasts whose categories all appear in the filter match it, so CATEGORY_DEFAULT
		// is listed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		for (ServiceController<? extends Service> helper : helpers.values()) {
			helper.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The cache map kept under this name is static and outlives the service, so it is cleared
		// to keep tests independent.
		AudioCacheService.putCache("audio_cache.dat", null);
		server.close();
		System.setProperty("java.io.tmpdir", hostTmpdir);
	}

	@Test
	public void downloadCachesTheTrackAndAutoplays_htmlAnswerEndsInError() throws Exception {
		byte[] audio = bytes(200_000);
		server.putAudio("/track.mp3", audio);
		// HTML served under an .mp3 path must end in ERROR and leave no cached file.
		server.put("/page.mp3", "text/html", "<html></html>".getBytes("UTF-8"));
		String track = base + "/track.mp3";
		String page = base + "/page.mp3";
		Intent play = new Intent(PKG + "audio.action.PLAY").setClassName(app, PKG + "AudioService");
		// The PendingIntent starts AudioService PLAY when the download completes. Because
		// AudioService is not a helper, it lands in otherStarts.
		start(download(track).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)));
		start(download(page));

		// Both downloads run at once, and await keeps pumping until each reaches its final state.
		await(() -> service.getItem(track).state == CacheItem.CacheState.DOWNLOADED
				&& service.getItem(page).state == CacheItem.CacheState.ERROR);
		File file = new File(service.getFilePath(track));
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertTrue(service.isInCache(track));
		assertTrue(received("DOWNLOADED", track));
		assertEquals(PKG + "audio.action.PLAY", otherStarts.get(0).getAction());
		assertFalse(service.isInCache(page));
		assertFalse(new File(service.getFilePath(page)).exists());
		assertTrue(received("ERROR", null));
		// Checks that the service left the foreground after its jobs ended.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfACachedTrackIsAlreadyInCache() throws Exception {
		String track = cachedTrack();

		start(download(track));
		await(() -> received("ALREADY_IN_CACHE", track));
		// One request in total shows that the second DOWNLOAD was answered from the cache.
		assertEquals(1, server.requestCount("/track.mp3"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String track = cachedTrack();
		File file = new File(service.getFilePath(track));

		start(new Intent(PKG + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", track));
		await(() -> received("DELETED", track));
		assertFalse(file.exists());
		assertFalse(service.isInCache(track));
	}

	@Test
	public void savedCacheLoadsBack_missingFileIsAnError() throws Exception {
		Intent load = new Intent(PKG + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
		// Nothing has been saved yet, so loading finds no file and broadcasts ERROR.
		start(load);
		await(() -> received("ERROR", null));

		String track = cachedTrack();
		start(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
		await(() -> received("SAVED", null));
		// Clearing the static entry makes the next LOAD_CACHE read the file written by SAVE_CACHE.
		AudioCacheService.putCache("audio_cache.dat", null);
		start(load);
		await(() -> AudioCacheService.getCache("audio_cache.dat") != null);
		AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(loaded.isInCache(track));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(track));
		assertEquals(service.getFilePath(track), loaded.getPath(track));
	}

	@Test
	public void boundServiceCancelsARunningDownload() throws Exception {
		// 32 << 20 bytes is 32 MiB, which gives the cancel time to arrive while the transfer runs.
		server.putAudio("/long.mp3", new byte[32 << 20]);
		String url = base + "/long.mp3";
		// Binds as a client would and takes the service out of the weak reference in
		// ServiceBinder.
		AudioCacheService bound = (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceReference.get();

		assertTrue(bound.downloadFile(url));
		// One pass starts the helper work before the cancel is sent.
		runStartedServices();
		bound.cancelDownload(url);
		await(() -> bound.getItem(url).state == CacheItem.CacheState.CANCELLED);
		String name = bound.getItem(url).fileName;
		// No file in the cache directory may begin with the item's file name after the cancel.
		for (String left : new File(app.getCacheDir(), "audio_cache").list()) {
			assertFalse(left, left.startsWith(name));
		}
		assertTrue(shadowOf(bound).isForegroundStopped());
	}

	/** Downloads a track into the cache and returns its URL. */
	private String cachedTrack() throws Exception {
		server.putAudio("/track.mp3", bytes(1000));
		String track = base + "/track.mp3";
		start(download(track));
		await(() -> received("DOWNLOADED", track));
		return track;
	}

	private Intent download(String url) {
		return new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
	}

	private void start(Intent intent) {
		// Delivers the intent straight to the single service instance created in setUp.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private boolean received(String action, String from) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)
					&& (from == null || from.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
				return true;
			}
		}
		return false;
	}

	/** The system's part: runs the helper services the code started; other started intents are kept. */
	private void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// getNextStartedService removes each intent from Robolectric's queue, so every start is
		// handled once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (HELPERS.contains(name)) {
				ServiceController<? extends Service> helper = helpers.get(name);
				if (helper == null) {
					// The helper class is loaded by name, so these tests compile against the names
					// only.
					helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
					helpers.put(name, helper);
				}
				helper.withIntent(intent).startCommand(0, ++startId);
			} else {
				otherStarts.add(intent);
			}
		}
	}

	/** Runs started services and the main looper until the condition holds (at most about 20 s). */
	private void await(BooleanSupplier condition) throws Exception {
		// 2000 passes with a 10 ms sleep each bound the wait to about 20 s, plus looper and helper
		// time.
		for (int i = 0; i < 2000; i++) {
			ShadowLooper.idleMainLooper();
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the content the same on every run for a given size.
		new Random(size).nextBytes(bytes);
		return bytes;
	}
}
