/*
 * Runs SetRingtoneService on one audio item and checks which local broadcast it sends first. The
 * item is built by Playlist.PlaylistExpander from a single "file" entry and passed through a
 * Parcel, then the intent is handled directly on a Robolectric IntentService and the main looper
 * is run until a broadcast is recorded.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.pridetia.germanyradio.SetRingtoneService.";

	private Host run(String path) {
		Host host = new Host();
		host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		Playlist playlist = new Playlist.PlaylistExpander("key", null).expand(new String[] { path },
				new String[] { "Chime" }, new String[] { "" }, new String[] { "file" }).build();
		// Writing and reading back through the Parcel gives the service a copy made by
		// AudioItem.CREATOR; setDataPosition(0) rewinds the parcel before that read.
		Parcel parcel = Parcel.obtain();
		playlist.getItem(0).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = new Intent(host.app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", AudioItem.CREATOR.createFromParcel(parcel))
				.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// handleIntent runs the intent on the calling thread, so the work is done before the wait
		// below.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
		// Either RINGTONE_SET or ERROR ends the wait; the tests then check which came first.
		host.runUntil(() -> !host.broadcasts.isEmpty());
		return host;
	}

	@Test
	public void setsAFileAsTheNotificationSound() throws Exception {
		// The sound file sits in the service's files directory and holds 1024 zero bytes.
		File sound = new File(Robolectric.setupService(SetRingtoneService.class).getFilesDir(), "chime.mp3");
		try (FileOutputStream out = new FileOutputStream(sound)) {
			out.write(new byte[1024]);
		}
		Host host = run(sound.getAbsolutePath());
		assertEquals(PREFIX + "RINGTONE_SET", host.actions().get(0));
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(set);
	}

	@Test
	public void aMissingFileIsAnError() {
		assertEquals(PREFIX + "ERROR", run("/no/such/chime.mp3").actions().get(0));
	}
}
