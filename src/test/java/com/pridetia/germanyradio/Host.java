package com.pridetia.germanyradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android host's part for tests and the start example: runs the services the app starts
 * and binds, records the app's local broadcasts, serves the stations' data from the station server
 * stand-in, and gives MediaPlayer the media info of every data source.
 */
final class Host {
	private static final long TIMEOUT_MILLIS = 30000;

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		// The screens bind AudioService alone.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class.getName()).onBind(null));
	}

	/** Station numbers the manifest names, by their playlist managers. */
	static List<Object[]> stations() throws IOException {
		return manifestNames("\"\\.Radio(\\d+)_PlaylistManager\"");
	}

	/** Station numbers the manifest names, by their screens. */
	static List<Object[]> screens() throws IOException {
		return manifestNames("\"\\.Radio(\\d+)\"");
	}

	private static List<Object[]> manifestNames(String pattern) throws IOException {
		List<Object[]> stations = new ArrayList<Object[]>();
		Matcher names = Pattern.compile(pattern)
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		while (names.find()) {
			stations.add(new Object[] { names.group(1) });
		}
		return stations;
	}

	/** Serves the station's track arrays: each playlist entry lists one stream, each file is audio. */
	static void serve(StationServer server, Context context, String station) {
		String[] files = array(context, station, "files");
		String[] titles = array(context, station, "titles");
		String[] types = array(context, station, "types");
		for (int i = 0; i < files.length; i++) {
			String path = files[i].substring("http://localhost:8000".length());
			if ("playlist".equals(types[i])) {
				server.putPlaylist(path, new String[] { titles[i] + " stream" },
						new String[] { streamOf(files[i]) });
			} else {
				server.putAudio(path, new byte[64 * 1024]);
			}
		}
		server.putStatus(12, 1, 30, 100, 9, 128, "Song of " + station);
	}

	/** The stream a playlist entry lists: its address without the file ending. */
	static String streamOf(String playlistUrl) {
		return playlistUrl.substring(0, playlistUrl.lastIndexOf('.'));
	}

	static String[] array(Context context, String station, String name) {
		return context.getResources().getStringArray(context.getResources()
				.getIdentifier("Radio" + station + "_track_" + name, "array", context.getPackageName()));
	}

	/** Records the local broadcasts with these actions. */
	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The actions of the recorded broadcasts, in order. */
	List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) service(type.getName());
	}

	/** The running instance of a service, created on first use. */
	private Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Hands each intent the app started to its service, as Android would. */
	void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
		}
	}

	void start(Intent intent) {
		app.startService(intent);
	}

	/** Runs the main thread and the started services until done holds; fails after a timeout. */
	void runUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (true) {
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out; broadcasts so far: " + actions());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs until a broadcast with this action arrives, and returns it. */
	Intent await(String action) {
		runUntil(() -> last(action) != null);
		return last(action);
	}

	/** The rows a station screen lists. */
	static int rows(Activity activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
	}

	static View row(Activity activity, int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's context menu item with this title, selected. */
	static void contextItem(Activity activity, int position, int titleRes) {
		ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		String title = activity.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle())) {
				activity.onContextItemSelected(item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}
}
