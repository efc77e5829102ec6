/*
 * Drives CldHttpClient's request helpers against a local TestServer. Covered are JSON to bean or
 * JSONObject, gzip in both directions, form parameters, raw bytes and strings in sync and async
 * forms, cancelling, the disk and memory caches, a per-URL repeat throttle and image loading into
 * views. Async results land in Recorder, which the tests poll with TestServer.await until a
 * response or error is set. setUp re-initialises the static client each time and seeds the server
 * with plain, gzipped, padded and truncated JSON bodies.
 */
package com.belbetra.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.belbetra.TestApp;
import com.belbetra.TestServer;
import com.belbetra.utils.CldAlg;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CldHttpClientTest {

	/**
	 * Public fields whose names match the JSON keys let the client fill the object from the body.
	 */
	public static class Info {
		public String name;
		public int size;
	}

	/**
	 * Fields are volatile because the client writes them on its delivery thread while the test
	 * thread polls them. onGetReqKey hands over the key that cancelRequest accepts.
	 */
	static class Recorder<T> implements CldResponse.ICldResponse<T> {
		volatile T response;
		volatile VolleyError error;
		volatile String key;

		public void onResponse(T res) {
			response = res;
		}

		public void onErrorResponse(VolleyError err) {
			error = err;
		}

		public void onGetReqKey(String reqKey) {
			key = reqKey;
		}

		boolean done() {
			return null != response || null != error;
		}
	}

	private TestServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestApp.init();
		// Calling unInit before init gives each test a fresh client, even when an earlier test
		// shut the client down.
		CldHttpClient.unInit();
		CldHttpClient.init(app);
		server = new TestServer();
		server.bodies.put("/info", "{\"name\":\"map\",\"size\":3}".getBytes());
		// The server stores the gzipped form, so the client has to unzip it before the bean can be
		// parsed.
		server.bodies.put("/gzip", CldNetUtil.zip("{\"name\":\"zipped\",\"size\":4}".getBytes()));
		// A JSON body wrapped in cb(...). The JSONObject path is expected to strip the wrapper.
		server.bodies.put("/jsonp", "cb({\"name\":\"padded\",\"size\":5})".getBytes());
		// Cut-off JSON used for the ParseError checks.
		server.bodies.put("/bad", "{\"name\":".getBytes());
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void jsonToBeanAndJsonObject() throws Exception {
		Recorder<Info> bean = new Recorder<Info>();
		CldHttpClient.get(server.url("/info"), Info.class, bean);
		Recorder<JSONObject> json = new Recorder<JSONObject>();
		CldHttpClient.post(server.url("/jsonp"), "{\"q\":1}", json);
		assertTrue(TestServer.await(() -> bean.done() && json.done()));

		assertEquals("map", bean.response.name);
		assertEquals(3, bean.response.size);
		// The request key is the MD5 of the URL for a GET, and of URL plus body for a POST.
		assertEquals(CldAlg.getMd5(server.url("/info").getBytes()), bean.key);
		assertEquals("padded", json.response.getString("name"));
		assertEquals(CldAlg.getMd5((server.url("/jsonp") + "{\"q\":1}").getBytes()), json.key);
	}

	@Test
	public void gzipBodiesBothWaysAndSyntaxErrors() throws Exception {
		Recorder<Info> zipped = new Recorder<Info>();
		CldHttpClient.get(server.url("/gzip"), Info.class, zipped);
		assertTrue(TestServer.await(zipped::done));
		assertEquals("zipped", zipped.response.name);

		Recorder<JSONObject> posted = new Recorder<JSONObject>();
		// With these flags the request body reaches the server gzipped and labelled with
		// Content-Encoding gzip, as the next two checks show.
		CldHttpClient.post(server.url("/info"), new JSONObject("{\"k\":\"v\"}"), true, false, posted);
		assertTrue(TestServer.await(posted::done));
		assertEquals("gzip", server.lastHeaders.getFirst("Content-Encoding"));
		assertEquals("{\"k\":\"v\"}", new String(CldNetUtil.unZip(server.lastBody)));

		Recorder<Info> badBean = new Recorder<Info>();
		Recorder<JSONObject> badJson = new Recorder<JSONObject>();
		CldHttpClient.get(server.url("/bad"), Info.class, badBean);
		CldHttpClient.get(server.url("/bad"), badJson);
		assertTrue(TestServer.await(() -> badBean.done() && badJson.done()));
		// Both the bean parser and the JSONObject parser report the truncated body as a ParseError
		// instead of a partial object.
		assertTrue(badBean.error instanceof ParseError);
		assertTrue(badJson.error instanceof ParseError);
	}

	@Test
	public void formParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b", "x y");
		Recorder<JSONObject> json = new Recorder<JSONObject>();
		// Params are appended to the existing query in LinkedHashMap order, form-encoded, with an
		// & after every pair, even the last. For example, v=2 plus a=1 and b="x y" gives
		// v=2&a=1&b=x+y&.
		CldHttpClient.get(server.url("/info?v=2"), params, false, json);
		assertTrue(TestServer.await(json::done));
		assertEquals("v=2&a=1&b=x+y&", server.lastQuery);
		assertEquals(3, json.response.getInt("size"));

		// The sync form post sends the same encoding as its body and returns the response text.
		assertEquals("{\"name\":\"map\",\"size\":3}", CldHttpClient.post(server.url("/info"), params));
		assertEquals("a=1&b=x+y&", new String(server.lastBody));
		Recorder<Info> form = new Recorder<Info>();
		CldHttpClient.post(server.url("/jsonp"), params, Info.class, false, form);
		assertTrue(TestServer.await(form::done));
		assertEquals("padded", form.response.name);
		// An empty parameter map makes the sync form post return null.
		assertNull(CldHttpClient.post(server.url("/info"), new LinkedHashMap<String, String>()));
	}

	@Test
	public void bytesAndStringsSyncAndAsync() throws Exception {
		assertEquals("{\"name\":\"map\",\"size\":3}", CldHttpClient.get(server.url("/info")));
		assertEquals("{\"name\":\"zipped\",\"size\":4}", new String(CldHttpClient.getBytes(server.url("/gzip"))));
		assertEquals("{\"name\":\"map\",\"size\":3}", CldHttpClient.post(server.url("/info"), "body"));
		assertEquals("body", new String(server.lastBody));
		// A missing path gives an empty string from the string getter, not null.
		assertEquals("", CldHttpClient.get(server.url("/missing")));

		Recorder<byte[]> bytes = new Recorder<byte[]>();
		// The bytes post gzips its body, since the server's copy reads as "raw" only after unZip.
		// The response bytes come back exactly as served, wrapper included.
		CldHttpClient.post(server.url("/jsonp"), "raw".getBytes(), bytes);
		assertTrue(TestServer.await(bytes::done));
		assertEquals("raw", new String(CldNetUtil.unZip(server.lastBody)));
		assertEquals("cb({\"name\":\"padded\",\"size\":5})", new String(bytes.response));

		// Once uninitialised, the string getter returns an empty string and the bytes getter
		// returns null.
		CldHttpClient.unInit();
		assertEquals("", CldHttpClient.get(server.url("/info")));
		assertNull(CldHttpClient.getBytes(server.url("/info")));
	}

	@Test
	public void cancelAndCacheClean() throws Exception {
		// The Cache-Control header lets the /info answer sit in the disk cache for 600 s.
		server.headers.put("/info", new String[] { "Cache-Control", "max-age=600" });
		Recorder<byte[]> cancelled = new Recorder<byte[]>();
		CldHttpClient.getBytes(server.url("/jsonp"), cancelled);
		// The key must already be set when getBytes returns, since it is read at once to cancel
		// the request.
		CldHttpClient.cancelRequest(cancelled.key);
		// The sleep and an extra await pass give a late delivery time to arrive. A null response
		// then confirms the cancel.
		Thread.sleep(300);
		TestServer.await(() -> true);
		assertNull(cancelled.response);

		int before = server.hits.get();
		for (int i = 0; i < 2; i++) {
			Recorder<byte[]> cached = new Recorder<byte[]>();
			CldHttpClient.get(server.url("/info"), true, cached);
			assertTrue(TestServer.await(cached::done));
		}
		// Two cached GETs cost one server hit. After cleanDiskCache, the next GET goes back to the
		// server.
		assertEquals(before + 1, server.hits.get());
		CldHttpClient.cleanDiskCache();
		Recorder<byte[]> again = new Recorder<byte[]>();
		CldHttpClient.get(server.url("/info"), true, again);
		assertTrue(TestServer.await(again::done));
		assertEquals(before + 2, server.hits.get());
	}

	@Test
	public void repeatThrottle() throws Exception {
		String url = server.url("/info");
		// Sixteen quick requests to one URL trip the throttle. The next get on that URL returns an
		// empty string, while a different URL is still served.
		for (int i = 0; i < 16; i++) {
			CldHttpClient.getBytes(url, null, null);
		}
		assertEquals("", CldHttpClient.get(url));
		assertTrue(CldHttpClient.get(server.url("/jsonp")).startsWith("cb("));

		// A pause of over 30 s opens a new window.
		Map<String, Object> monitor = ReflectionHelpers.getStaticField(CldHttpClient.class, "mReqMonitor");
		// mReqMonitor maps the MD5 of the URL to an entry whose ltime marks its window. Moving
		// ltime back 31000 ms stands in for the pause without waiting.
		Object item = monitor.get(CldAlg.getMd5(url.getBytes()));
		long ltime = ReflectionHelpers.getField(item, "ltime");
		ReflectionHelpers.setField(item, "ltime", ltime - 31000);
		assertEquals("{\"name\":\"map\",\"size\":3}", CldHttpClient.get(url));
	}

	@Test
	public void images() throws Exception {
		server.bodies.put("/img.png", png(8, 6));

		Recorder<Bitmap> bitmap = new Recorder<Bitmap>();
		CldHttpClient.getImage(server.url("/img.png"), bitmap);
		assertTrue(TestServer.await(bitmap::done));
		// A width of 8 from the 8×6 PNG shows the bytes were decoded.
		assertEquals(8, bitmap.response.getWidth());

		ImageView view = new ImageView(app);
		ColorDrawable loading = new ColorDrawable(1);
		ColorDrawable failed = new ColorDrawable(2);
		// The loading and failed drawables differ only by colour value. A successful load replaces
		// them with a BitmapDrawable.
		CldHttpClient.loadImageView(server.url("/img.png"), view, loading, failed);
		assertTrue(TestServer.await(() -> view.getDrawable() instanceof BitmapDrawable));
		int hits = server.hits.get();
		// A second load of the same URL is served from the memory cache, with no new server hit.
		CldHttpClient.loadImageView(server.url("/img.png"), view, loading, failed);
		assertEquals(hits, server.hits.get());
		CldHttpClient.loadImageView(server.url("/none.png"), view, loading, failed);
		assertTrue(TestServer.await(() -> failed == view.getDrawable()));

		NetworkImageView networkView = new NetworkImageView(app);
		// With 0, 0 as maximum sizes, the cache key takes the view's laid-out 80×60 size, giving
		// the #W80#H60 prefix checked after cleanLruCache.
		CldHttpClient.getImage(server.url("/img.png"), networkView, 0, 0);
		networkView.layout(0, 0, 80, 60);
		assertTrue(TestServer.await(() -> null != networkView.getDrawable()));
		CldHttpClient.cleanLruCache();
		// cleanLruCache empties the memory cache but leaves the drawable already shown on the
		// view.
		assertNull(BitmapCache.getInstance().getBitmap("#W80#H60" + server.url("/img.png")));
		assertNotNull(networkView.getDrawable());
	}

	@Test
	public void lateImageOfAnEarlierUrlIsDropped() throws Exception {
		server.bodies.put("/new.png", png(4, 4));
		byte[] old = png(8, 6);
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger served = new AtomicInteger();
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, old.length);
			ex.getResponseBody().write(old);
			ex.close();
			served.incrementAndGet();
		});
		slow.start();
		try {
			String oldUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/old.png?";
			ImageView byId = new ImageView(app);
			ImageView byDrawable = new ImageView(app);
			CldHttpClient.loadImageView(oldUrl + "a", byId, 0, 0);
			CldHttpClient.loadImageView(oldUrl + "b", byDrawable, null, null);
			CldHttpClient.loadImageView(server.url("/new.png"), byId, 0, 0);
			CldHttpClient.loadImageView(server.url("/new.png"), byDrawable, null, null);
			assertTrue(TestServer.await(() -> byId.getDrawable() instanceof BitmapDrawable
					&& byDrawable.getDrawable() instanceof BitmapDrawable));

			release.countDown();
			assertTrue(TestServer.await(() -> 2 == served.get()));
			// Extra polls and sleeps give the released slow responses time to be delivered, so a
			// wrong overwrite would be visible.
			for (int i = 0; i < 25; i++) {
				TestServer.await(() -> true);
				Thread.sleep(20);
			}
			assertEquals(4, ((BitmapDrawable) byId.getDrawable()).getBitmap().getWidth());
			assertEquals(4, ((BitmapDrawable) byDrawable.getDrawable()).getBitmap().getWidth());
		} finally {
			release.countDown();
			slow.stop(0);
		}
	}

	/**
	 * Builds a black PNG of the given size with ImageIO on the host JVM.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}
}
