package com.pridetia.germanyradio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the radio stations' servers (not the real stations): a small HTTP server on this machine
 * that serves what the app asks of a station, from the data it is given: playlist files (.m3u, .pls),
 * the SHOUTcast v1 status page /7.html and audio bytes. Paths it was not given answer 404.
 */
public class StationServer implements AutoCloseable {
	/** The port of the station addresses in the app's track arrays (http://localhost:8000/...). */
	public static final int PORT = 8000;

	private static final class Body {
		final String contentType;
		final byte[] bytes;

		Body(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private final HttpServer server;
	private final Map<String, Body> bodies = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

	public StationServer() throws IOException {
		this(PORT);
	}

	public StationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves body under path with the given content type. */
	public void put(String path, String contentType, byte[] body) {
		bodies.put(path, new Body(contentType, body));
	}

	/** Serves audio bytes under path. */
	public void putAudio(String path, byte[] audio) {
		put(path, "audio/mpeg", audio);
	}

	/** Serves a playlist file listing the stream URLs, as .pls or .m3u by the path's ending. */
	public void putPlaylist(String path, String[] titles, String[] streamUrls) {
		StringBuilder text = new StringBuilder();
		if (path.endsWith(".pls")) {
			text.append("[playlist]\n");
			for (int i = 0; i < streamUrls.length; i++) {
				text.append("File").append(i + 1).append('=').append(streamUrls[i]).append('\n');
				text.append("Title").append(i + 1).append('=').append(titles[i]).append('\n');
			}
			text.append("NumberOfEntries=").append(streamUrls.length).append("\nVersion=2\n");
			put(path, "audio/x-scpls", text.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			text.append("#EXTM3U\n");
			for (int i = 0; i < streamUrls.length; i++) {
				text.append("#EXTINF:-1,").append(titles[i]).append('\n').append(streamUrls[i]).append('\n');
			}
			put(path, "audio/x-mpegurl", text.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Serves the SHOUTcast v1 status page: current,status,peak,max,unique,bitrate,song title. */
	public void putStatus(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
		String line = current + "," + status + "," + peak + "," + max + "," + unique + "," + bitrate + "," + songTitle;
		put("/7.html", "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** How many requests path has had. */
	public int requestCount(String path) {
		AtomicInteger count = requests.get(path);
		return count == null ? 0 : count.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		Body body = bodies.get(path);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", body.contentType);
			exchange.sendResponseHeaders(200, body.bytes.length);
			out.write(body.bytes);
		} catch (IOException closedByClient) {
			// A cancelled download closes the connection mid-body.
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
