/*
 * Fetches /7.html from the stream's host on the AsyncTask worker thread, cuts it down to the body
 * text and parses seven comma-separated fields into a ShoutcastInfo. Every failure becomes one of
 * four negative Integer codes instead. On the main thread, onPostExecute dispatches on the
 * result's type. A ShoutcastInfo goes to onResult; a code goes to onError with the requested URL,
 * followed by onResult(null).
 */
package com.pridetia.germanyradio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's host):
 * current,status,peak,max,unique,bitrate,song title.
 */
public class ShoutcastInfoTask extends TrackInfoTask {

	/**
	 * Receives the status on the main thread. A failed lookup calls onError(url, status), then
	 * onResult(null). Status -1 (not a web address, or the server refused the page) and -3 (not a status
	 * page) will fail again for that URL; -2 (network) and -4 (other) may not.
	 */
	public interface ResultListener {
		void onResult(ShoutcastInfo info);

		void onError(String url, int status);
	}

	static final int ERROR_BAD_URL = -1;
	static final int ERROR_NETWORK = -2;
	static final int ERROR_NOT_STATUS_PAGE = -3;
	static final int ERROR_OTHER = -4;
	private static final int TIMEOUT_MILLIS = 5000;

	private final ResultListener listener;
	/**
	 * Set in doInBackground and read in onPostExecute, so that onError can name the URL that
	 * failed.
	 */
	private String url;

	public ShoutcastInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		url = (String) params[0];
		try {
			URL stream = new URL(url);
			// Accepts http and https; other schemes are rejected before any connection is made.
			if (!stream.getProtocol().startsWith("http")) {
				return ERROR_BAD_URL;
			}
			HttpURLConnection http = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			try {
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				// Servers hand the page only to browsers.
				http.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
				// Any status other than 200 counts as ERROR_BAD_URL rather than as a network
				// error.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return ERROR_BAD_URL;
				}
				return parse(read(http.getInputStream()));
			} finally {
				http.disconnect();
			}
		} catch (MalformedURLException e) {
			return ERROR_BAD_URL;
		} catch (IOException e) {
			return ERROR_NETWORK;
		} catch (RuntimeException e) {
			return ERROR_OTHER;
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream body = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = body.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static Object parse(String page) {
		String text = page;
		// The tag search ignores case. Without a body tag, the whole page is parsed.
		int body = page.toLowerCase(java.util.Locale.US).indexOf("<body>");
		if (body >= 0) {
			int end = page.toLowerCase(java.util.Locale.US).indexOf("</body>", body);
			// 6 is the length of "<body>". When the closing tag is absent, the rest of the page is
			// kept.
			text = page.substring(body + 6, end < 0 ? page.length() : end);
		}
		// The limit of 7 leaves commas in the song title intact: 5,1,9,100,7,128,A, B yields the
		// title "A, B".
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7) {
			return ERROR_NOT_STATUS_PAGE;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			// The first field is the current listener count and the second is the status, in the
			// order the page lists them.
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return ERROR_NOT_STATUS_PAGE;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			listener.onResult((ShoutcastInfo) result);
		} else {
			// Every result that is not a ShoutcastInfo is one of the Integer codes returned by
			// doInBackground.
			listener.onError(url, (Integer) result);
			listener.onResult(null);
		}
	}
}
