/*
 * Handles each intent on the IntentService worker thread. It opens the AudioItem from assets, a
 * URL or a local file, and creates a media store entry flagged for the requested sound type. It
 * then copies the bytes into that entry, makes it the system default for the type, and broadcasts
 * the outcome locally. Any IOException or RuntimeException along the way turns the outcome into
 * BROADCAST_ERROR. From Android 10 the media store creates the file; earlier, the file is written
 * into the public directory and its path is stored in DATA.
 */
package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage and makes it the default ringtone, notification or alarm sound;
 * then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.pridetia.germanyradio.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is TYPE_RINGTONE. Any value other than alarm or notification
		// goes to the ringtones directory.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_RINGTONE_SET;
		try (InputStream in = open(item, folder)) {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
							: Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store places the file itself.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(uri);
			} else {
				File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is not checked. If the directory cannot be made, the
				// FileOutputStream throws and the service reports BROADCAST_ERROR.
				sound.getParentFile().mkdirs();
				out = new FileOutputStream(sound);
				values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
				try {
					uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
				} catch (RuntimeException e) {
					// This stream is not yet under try-with-resources, so it is closed here before
					// the insert failure is rethrown.
					out.close();
					throw e;
				}
			}
			// Wrapping out here closes it after the copy on every path, for both branches.
			try (OutputStream copy = out) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					copy.write(buffer, 0, n);
				}
			}
			// Reached only once the copy has completed; a failed copy skips straight to
			// BROADCAST_ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent done = new Intent(result);
		// A receiver's filter must list CATEGORY_DEFAULT for this broadcast to match it.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the assets root and are prefixed by the folder when one
			// is given: folder radio with uri a.mp3 opens radio/a.mp3.
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		// Non-asset items are streamed from their URL when remote, and otherwise read as a local
		// file path.
		return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}
}
