/*
 * Serves canned bytes for network tests. Tests fill bodies and headers by path. The handler
 * answers each request, counts it in hits and keeps its headers, query and body in the last*
 * fields. await pumps the main looper so that callbacks run while a test waits.
 */
package com.belbetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on 127.0.0.1 that answers each path with fixed bytes and records what it got.
 * The request's Range header is honoured, with at most rangeChunk bytes in each answer.
 */
public class TestServer implements AutoCloseable {
	/**
	 * Keyed by the request path without its query, so "/a?x=1" is answered from "/a".
	 */
	public final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Each array holds flat name, value pairs, added as response headers for that path.
	 */
	public final Map<String, String[]> headers = new ConcurrentHashMap<String, String[]>();
	public final AtomicInteger hits = new AtomicInteger();
	public volatile byte[] lastBody;
	public volatile Headers lastHeaders;
	public volatile String lastQuery;
	/**
	 * Lowering this forces a ranged download to take several requests.
	 */
	public volatile int rangeChunk = Integer.MAX_VALUE;
	private final HttpServer server;

	public TestServer() throws Exception {
		// Port 0 lets the system pick a free port; url reads the real port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		hits.incrementAndGet();
		lastHeaders = ex.getRequestHeaders();
		lastQuery = ex.getRequestURI().getRawQuery();
		lastBody = readAll(ex.getRequestBody());
		byte[] body = bodies.get(ex.getRequestURI().getPath());
		String[] extra = headers.get(ex.getRequestURI().getPath());
		for (int i = 0; null != extra && i < extra.length; i += 2) {
			ex.getResponseHeaders().add(extra[i], extra[i + 1]);
		}
		if (null == body) {
			// The length 7 matches the seven bytes of "missing" written next.
			ex.sendResponseHeaders(404, 7);
			ex.getResponseBody().write("missing".getBytes());
		} else {
			int from = 0;
			int len = body.length;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (null != range) {
				// Every non-digit is stripped, so "bytes=100-" gives a start of 100.
				from = Integer.parseInt(range.replaceAll("\\D", ""));
				// For a 1000-byte body, start 100 and rangeChunk 300, len is 300; start 900 gives
				// 100.
				len = Math.min(body.length - from, rangeChunk);
			}
			// A nonzero start answers 206. Length -1 tells HttpServer that no body follows, as
			// when a range starts at the body's end.
			ex.sendResponseHeaders(0 == from ? 200 : 206, 0 == len ? -1 : len);
			ex.getResponseBody().write(body, from, len);
		}
		ex.close();
	}

	public static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies until read reports the end of the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Runs the main looper, where Volley delivers, until the condition holds (10 s at most).
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the paused main looper 20 ms and then sleeps 20 ms of real time so the
		// server and worker threads can progress; 500 rounds give about 10 s of sleep.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Override
	public void close() {
		// Delay 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
