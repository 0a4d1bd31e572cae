/*
 * Checks on Radio94794's screen that a failed metadata lookup for the file track shows an error
 * dialog with Retry, and that Retry, once the failure is cleared, opens the track-info dialog. The
 * retriever is told to throw for the file's address before the screen opens; Host runs the screen
 * until both rows show, and the row's context menu then asks for track info.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio94794 alone keeps its own track-info classes: a failed file lookup offers Retry. */
@RunWith(RobolectricTestRunner.class)
public class Radio94794Test {
	private StationServer server;
	private ActivityController<Radio94794> screen;

	@After
	public void tearDown() {
		// The screen is taken through pause, stop and destroy before the server closes.
		screen.pause().stop().destroy();
		server.close();
	}

	@Test
	public void aFailedFileLookupOffersRetry() throws Exception {
		Host host = new Host();
		server = new StationServer();
		Host.serve(server, host.app, "94794");
		// The second files entry is the one treated as the file track here.
		String news = Host.array(host.app, "94794", "files")[1];
		// The exception is keyed by the same DataSource the lookup builds from that address, so
		// that lookup throws IllegalArgumentException.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(news, new HashMap<String, String>()),
				new IllegalArgumentException());
		screen = Robolectric.buildActivity(Radio94794.class).setup();
		Radio94794 radio = screen.get();
		host.runUntil(() -> Host.rows(radio) == 2);
		AudioService service = host.service(AudioService.class);
		// Rows follow playlist order: when item 0 is the live stream the file is row 1, otherwise
		// row 0.
		int newsRow = service.getPlaylist().getItem(0).type.isLiveStream() ? 1 : 0;

		Host.contextItem(radio, newsRow, R.string.audio_context_menu_track_info);
		// Waiting until the positive button reads Retry tells the error dialog apart from any
		// other dialog.
		host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()
						.toString().equals(radio.getString(R.string.audio_context_menu_retry)));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(radio.getString(R.string.error_getting_track_info), shadowOf(error).getMessage().toString());

		// Clearing the retriever's exception lets the retried lookup succeed.
		ShadowMediaMetadataRetriever.reset();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(Host.array(host.app, "94794", "titles")[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}
}
