package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, through a temporary file, and
 * reports each step by local broadcast. A CANCEL request stops its URL's download, also a running one.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.pridetia.germanyradio.extra.";
	private static final String ACTION_CANCEL = "com.pridetia.germanyradio.FileDownloader.action.CANCEL";
	private static final long PROGRESS_STEP = 64 * 1024;

	/** URLs with a CANCEL request not yet handled: their downloads queued before it are stopped. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy with the download to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI")) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every request queued before this one has been handled.
			if (from != null) {
				cancelled.remove(from);
			}
			return;
		}
		if (cancelled.contains(from)) {
			send(reply("CANCELLED", intent));
			return;
		}
		send(reply("DOWNLOADING", intent));
		File part = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code + ": " + from);
			} else if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(intent, mimeType + " is not accepted: " + from);
			} else if (copy(connection, part, intent)) {
				if (part.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH")))) {
					send(reply("DOWNLOADED", intent));
				} else {
					part.delete();
					sendError(intent, "Unable to write " + intent.getStringExtra(EXTRA + "TO_PATH"));
				}
			} else {
				part.delete();
				send(reply("CANCELLED", intent));
			}
		} catch (IOException e) {
			part.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Copies the response body to part, with PROGRESS broadcasts; false when cancelled on the way. */
	private boolean copy(HttpURLConnection connection, File part, Intent request) throws IOException {
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		long total = Math.max(connection.getContentLength(), 0);
		long done = 0;
		long reported = 0;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (cancelled.contains(from)) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				if (done - reported >= PROGRESS_STEP || done == total) {
					reported = done;
					send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			return true;
		} finally {
			out.close();
			in.close();
		}
	}

	/** A broadcast of this service that carries all extras of the request. */
	private Intent reply(String what, Intent request) {
		Intent intent = new Intent("com.pridetia.germanyradio.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void sendError(Intent request, String message) {
		send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
