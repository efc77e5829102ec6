/*
 * Runs CldFileDownloader against a local TestServer while Robolectric's connectivity is faked as
 * Wi-Fi or mobile. The tests check whole and resumed downloads, error and cancel reporting, the
 * per-URL repeat limit, continuation after an answer that ends early, and the mobile data budget.
 * Callback records outcomes as strings so each test can compare the exact event sequence. tearDown
 * resets the static flow listener and mobile budget, which tests change.
 */
package com.belbetra.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belbetra.TestApp;
import com.belbetra.TestServer;
import com.belbetra.device.CldPhoneNet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CldFileDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records only the final outcome. onConnecting can stop the downloader it was handed, which
	 * forces a cancel before any bytes arrive. Methods are synchronized because the async download
	 * delivers events on another thread while the test polls them.
	 */
	static class Callback implements ICldFileDownloadCallBack {
		final List<String> events = new ArrayList<String>();
		CldFileDownloader stopOnConnect;

		public synchronized void onConnecting(boolean retry, String msg) {
			if (null != stopOnConnect) {
				stopOnConnect.stop();
			}
		}

		public void updateProgress(long done, long total, long rate) {
		}

		public synchronized void onSuccess(long size, long elapseMs) {
			events.add("success " + size);
		}

		public synchronized void onCancel() {
			events.add("cancel");
		}

		public synchronized void onFailure(String msg) {
			events.add("failure " + msg);
		}
	}

	private TestServer server;
	private byte[] data;
	private ConnectivityManager cm;

	@Before
	public void setUp() throws Exception {
		TestApp.init();
		// Uses the ConnectivityManager that CldPhoneNet cached during init, so the shadow changed
		// in network() is the one the downloader consults.
		cm = ReflectionHelpers.getStaticField(CldPhoneNet.class, "mConnectivityManager");
		network(ConnectivityManager.TYPE_WIFI);
		server = new TestServer();
		data = new byte[64 * 1024];
		// A seeded Random makes the 64 KiB body identical on every run.
		new Random(1).nextBytes(data);
		server.bodies.put("/map.dat", data);
	}

	@After
	public void tearDown() {
		server.close();
		CldHttpClient.setFlowListener(null);
		CldHttpClient.setMaxMoblieFlow(60L * 1024 * 1024);
	}

	@Test
	public void downloadsWholeAndCountsWifiFlow() throws Exception {
		List<String> flows = new ArrayList<String>();
		// The listener gets received bytes and a tag per transfer. The expected list holds two
		// reports: 256 bytes tagged with the full URL, then the body length tagged with the file
		// name.
		CldHttpClient.setFlowListener((send, recv, ms, tag) -> flows.add(recv + " " + tag));
		// Flow counters are static and accumulate across tests, so the test compares growth from
		// these snapshots, not absolute values.
		long wifiRecv = CldHttpClient.getFlowInfo().wifiRecv;
		long total = CldHttpClient.getTotalFlowBytes();
		File target = new File(tmp.getRoot(), "dl/map.dat");
		Callback cb = new Callback();

		// The dl folder does not exist beforehand, so a readable file there shows the downloader
		// creates missing parent folders.
		assertTrue(new CldFileDownloader().downloadFileSync(server.url("/map.dat"), target.getPath(), false, cb));
		assertEquals(Arrays.asList("success " + data.length), cb.events);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		assertEquals(wifiRecv + data.length, CldHttpClient.getFlowInfo().wifiRecv);
		assertEquals(total + data.length, CldHttpClient.getTotalFlowBytes());
		assertEquals(Arrays.asList("256 " + server.url("/map.dat"), data.length + " map.dat"), flows);
	}

	@Test
	public void resumesFromExistingLength() throws Exception {
		File target = tmp.newFile("part.dat");
		Files.write(target.toPath(), Arrays.copyOf(data, 1000));
		Callback cb = new Callback();
		CldFileDownloader dl = new CldFileDownloader();
		// downloadFile is asynchronous, so the loop polls for the first event for up to 100 × 50
		// ms = 5 s.
		dl.downloadFile(server.url("/map.dat"), target.getPath(), true, cb);
		for (int i = 0; i < 100 && cb.events.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Resuming requests only the bytes after the 1000 already on disk. Success then reports
		// 65536 − 1000 = 64536 new bytes, and the joined file must match the whole body.
		assertEquals("bytes=1000-", server.lastHeaders.getFirst("Range"));
		assertEquals(Arrays.asList("success " + (data.length - 1000)), cb.events);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void sizeErrorStopAndRepeatLimit() throws Exception {
		server.bodies.put("/empty.dat", new byte[0]);
		Callback cb = new Callback();
		CldFileDownloader dl = new CldFileDownloader();
		// A zero-length body is reported as a size error, and the sync call returns false.
		assertFalse(dl.downloadFileSync(server.url("/empty.dat"), tmp.getRoot() + "/e.dat", false, cb));
		assertTrue(cb.events.get(0).startsWith("failure download file size error! size: 0"));

		cb = new Callback();
		// Stopping from onConnecting yields exactly one cancel and no failure.
		cb.stopOnConnect = dl;
		assertFalse(dl.downloadFileSync(server.url("/map.dat"), tmp.getRoot() + "/s.dat", false, cb));
		assertEquals(Arrays.asList("cancel"), cb.events);

		// A URL whose size is known is taken three times.
		String url = server.url("/map.dat?repeat");
		for (int i = 0; i < 3; i++) {
			assertTrue(new CldFileDownloader().downloadFileSync(url, tmp.getRoot() + "/r.dat", false, null));
		}
		// This hit count snapshot proves the fourth attempt is refused before any request reaches
		// the server.
		int hits = server.hits.get();
		cb = new Callback();
		assertFalse(new CldFileDownloader().downloadFileSync(url, tmp.getRoot() + "/r.dat", false, cb));
		assertEquals(hits, server.hits.get());
		assertEquals(Arrays.asList("failure file download repeat too much!"), cb.events);
	}

	@Test
	public void answerEndingEarlyIsContinuedFromWhereItStopped() throws Exception {
		// rangeChunk makes the server's answers end early. A single success with the full length
		// and matching bytes shows the downloader keeps asking from where each answer stopped.
		server.rangeChunk = 10000;
		File target = new File(tmp.getRoot(), "chunks.dat");
		Callback cb = new Callback();
		assertTrue(new CldFileDownloader().downloadFileSync(server.url("/map.dat"), target.getPath(), false, cb));
		assertEquals(Arrays.asList("success " + data.length), cb.events);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void mobileBudgetStopsDownload() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		long mobileRecv = CldHttpClient.getFlowInfo().mobileRecv;
		// The budget is set one byte above what mobile has already used, so the first bytes
		// received exhaust it. The download is then reported as a cancel, not a failure.
		CldHttpClient.setMaxMoblieFlow(CldHttpClient.getFlowInfo().mobileSend + mobileRecv + 1);
		Callback cb = new Callback();
		assertFalse(new CldFileDownloader().downloadFileSync(server.url("/map.dat"), tmp.getRoot() + "/m.dat", false, cb));
		assertEquals(Arrays.asList("cancel"), cb.events);
		assertTrue(CldNetUtil.isMoblieFlowExhausted());
		// Some bytes were counted before the stop, so the cancel happened during the transfer.
		assertTrue(CldHttpClient.getFlowInfo().mobileRecv > mobileRecv);
	}

	/**
	 * Marks the requested type connected and the other disconnected. 1 - type maps TYPE_WIFI (1)
	 * to TYPE_MOBILE (0) and back.
	 */
	private void network(int type) {
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1 - type, 0,
				true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(type, connected);
		shadowOf(cm).setNetworkInfo(1 - type, down);
	}
}
