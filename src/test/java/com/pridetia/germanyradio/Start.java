/*
 * Host is made first so MediaPlayer gets media info and AudioService can be bound before any
 * screen opens. The server lives in try-with-resources and closes when printing ends. The
 * launcher's list is the first child of the content view; its titles are printed and one is
 * chosen, whose number selects the tracks to serve. The item click yields a started intent that is
 * built into the station screen, which is then run until AudioService plays and given three
 * seconds of looper time before its list is laid out and printed.
 */
package com.pridetia.germanyradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: plays the host's part only. It starts the station server stand-in, launches the
 * app's launcher under Robolectric, opens the station named by -Dstation (default: the first listed) and
 * prints what the screens show. Run: mvn -q test -Dtest=Start -Dstation=Radio94772
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		try (StationServer server = new StationServer()) {
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("Stations:");
			int chosen = 0;
			for (int i = 0; i < stations.getCount(); i++) {
				String title = (String) stations.getItemAtPosition(i);
				System.out.println("  " + title);
				// "Radio 94772" without spaces matches -Dstation=Radio94772; with no match the
				// first entry stays chosen, and if several match the last one wins.
				if (title.replace(" ", "").equals(System.getProperty("station", ""))) {
					chosen = i;
				}
			}
			// "Radio 94772" becomes "94772", the number the track array names use.
			String station = ((String) stations.getItemAtPosition(chosen)).replace("Radio ", "");
			// Tracks are served before the click, so the screen's first requests find data.
			Host.serve(server, host.app, station);

			shadowOf(stations).performItemClick(chosen);
			// Robolectric records the started activity instead of launching it, so the screen is
			// built from that intent with its extras.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(
					Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			AudioService audio = host.service(AudioService.class);
			host.runUntil(() -> audio.isPlaying());
			// Three seconds of main looper time let posted delayed updates run before anything is
			// printed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			System.out.println("Opened: " + screen.getTitle());
			RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
			// The list has no size until measured and laid out, and without that no view holders
			// exist for the loop below.
			tracks.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			tracks.layout(0, 0, 1000, 2000);
			System.out.println("Tracks:");
			for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
				View row = tracks.findViewHolderForAdapterPosition(i).itemView;
				System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
						+ ((TextView) row.findViewById(R.id.row_description)).getText());
			}
			System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
					+ " [" + ((TextView) screen.findViewById(R.id.time_current)).getText() + "] (" + audio.getState() + ")");
			// A dialog and a toast are printed only when present.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + dialog);
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
