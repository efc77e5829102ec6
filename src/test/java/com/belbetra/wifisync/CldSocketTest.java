package com.belbetra.wifisync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.belbetra.TestApp;
import com.belbetra.net.ICldFileDownloadCallBack;
import com.belbetra.net.wifi.CldWifiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CldSocketTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One class serves as the callback for both sides. events is a synchronizedList because socket
	 * threads add to it while waitFor reads it.
	 */
	static class Events implements ICldFileDownloadCallBack, CldSocketServer.IServerCallBack {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		volatile int progress = 0;
		File dir;

		public void onConnecting(boolean retry, String msg) {
		}

		public void updateProgress(long done, long total, long rate) {
			progress++;
		}

		public void onSuccess(long size, long elapseMs) {
			events.add("success " + size);
		}

		public void onCancel() {
			events.add("cancel");
		}

		public void onFailure(String msg) {
			events.add("failure " + msg);
		}

		public List<SyncFileList> getFileList() {
			SyncFileList maps = new SyncFileList();
			maps.type = 1;
			maps.description = "maps";
			maps.version = "v1";
			return Collections.singletonList(maps);
		}

		public String getFilePath(String version, String fileName) {
			// Removes ../ from the name so it resolves inside dir.
			return new File(dir, fileName.replace("../", "")).getPath();
		}

		public void onDeviceConnect(SyncDeviceInfo deviceInfo, boolean bConnect) {
			events.add((bConnect ? "connect " : "disconnect ") + deviceInfo.devNo);
		}

		public String getLicence() {
			// The server returns this licence in its version status reply, seen below as 1,LIC9.
			return "LIC9";
		}
	}

	/**
	 * getInstanse returns shared singletons, so setUp sets ports and callbacks afresh for every
	 * test.
	 */
	private CldSocketServer server = CldSocketServer.getInstanse();
	private CldSocketClient client = CldSocketClient.getInstanse();
	private Events serverSide = new Events();
	private Events clientSide = new Events();
	private byte[] data = new byte[8 * 1024 * 1024];

	@Before
	public void setUp() throws Exception {
		TestApp.init();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) ReflectionHelpers.getStaticField(CldWifiUtil.class, "mWifiManager"))
				.setConnectionInfo(info);
		new Random(2).nextBytes(data);
		serverSide.dir = tmp.newFolder("server");
		Files.write(new File(serverSide.dir, "a.dat").toPath(), data);
		// The port of a server socket that was opened and then closed is free for the sync server
		// to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			server.mTcpPort = free.getLocalPort();
			client.mTcpPort = free.getLocalPort();
		}
		server.setServerCallBack(serverSide);
		server.setCB(serverSide);
		client.setCB(clientSide);
		client.setServerIp("127.0.0.1");
		server.start();
		// Connects once and closes, only to wait until the server thread is listening.
		connect(null).close();
	}

	@After
	public void tearDown() throws Exception {
		client.stop();
		server.stop();
		server.stopUdpServer();
		client.stopUdpSearch();
		// The sleep lets stopped threads finish and release their ports before the next test.
		Thread.sleep(1100);
	}

	@Test
	public void serverAnswersDeviceHeartBeatAndRefusesSecondAddress() throws Exception {
		try (Socket s = connect(null)) {
			// Sends code 1 with the device description. The server answers with version status
			// 1,LIC9 and then a file list.
			s.getOutputStream().write(CldWifiProtocol.packData(1, CldWifiProtocolTest.DEVICE));
			InputStream in = s.getInputStream();
			assertEquals("1,LIC9", CldWifiProtocol.parseStream(in).obj);
			byte[] buf = new byte[1024];
			// Reads the file list packet in one call into a 1 KiB buffer, enough for the
			// single-entry list.
			in.read(buf);
			assertEquals(ProtocolType.PROT_FILE_LIST, CldWifiProtocol.parseData(buf).code);
			// Code 6 is a heartbeat. The server echoes code 6 with the text 1.
			s.getOutputStream().write(CldWifiProtocol.packData(6, "0"));
			ParseObject beat = CldWifiProtocol.parseStream(in);
			assertEquals(6, beat.code);
			assertEquals("1", beat.obj);
			assertEquals("connect D01", serverSide.events.get(0));

			try (Socket other = connect("127.0.0.2")) {
				assertEquals(-1, other.getInputStream().read());
			}
		}
	}

	@Test
	public void clientConnectsAndFetchesFileWholeAndFromOffset() throws Exception {
		client.start(CldWifiProtocol.parseVersion(CldWifiProtocolTest.DEVICE));
		assertTrue(waitFor(serverSide, "connect D01"));

		File save = tmp.newFolder("client");
		// The clock thread runs only during the first transfer, and interrupting it afterwards
		// stops the advance.
		Thread clock = advanceClock();
		client.startFileRequest(request("a.dat", 0), save.getPath());
		assertTrue(waitFor(clientSide, "success " + data.length));
		clock.interrupt();
		assertArrayEquals(data, Files.readAllBytes(new File(save, "a.dat").toPath()));
		assertTrue(clientSide.progress > 0);
		assertTrue(serverSide.events.contains("success " + data.length));

		// The file is cut to 1000 bytes and requested from offset 1000. Success reports 8388608 −
		// 1000 = 8387608 bytes, and the file must be whole again.
		Files.write(new File(save, "a.dat").toPath(), Arrays.copyOf(data, 1000));
		client.startFileRequest(request("a.dat", 1000), save.getPath());
		assertTrue(waitFor(clientSide, "success " + (data.length - 1000)));
		assertArrayEquals(data, Files.readAllBytes(new File(save, "a.dat").toPath()));
	}

	@Test
	public void fileRequestErrors() throws Exception {
		File save = tmp.newFolder("client");
		client.startFileRequest(request("none.dat", 0), save.getPath());
		// A file the server lacks is reported as size 0.
		assertTrue(waitFor(clientSide, "failure download file size error! size: 0"));
		client.startFileRequest(request("../a.dat", 0), save.getPath());
		assertTrue(waitFor(clientSide, "failure download file name error! file: ../a.dat"));
		// Nothing was written one level above the save folder.
		assertTrue(!new File(tmp.getRoot(), "a.dat").exists());
	}

	@Test
	public void udpDiscovery() throws Exception {
		// Two free UDP ports are picked. The sockets close before the servers bind them.
		try (DatagramSocket free = new DatagramSocket(0); DatagramSocket free2 = new DatagramSocket(0)) {
			server.mUdpPort = free.getLocalPort();
			client.mUdpPort = free2.getLocalPort();
		}
		server.startUdpServer();
		client.startUdpSearch();
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(500);
			byte[] reply = new byte[100];
			DatagramPacket pkg = new DatagramPacket(reply, reply.length);
			String answer = null;
			for (int i = 0; i < 20 && null == answer; i++) {
				// A one-byte probe to the server's UDP port is answered with its IP and TCP port.
				// It is retried up to 20 times at 500 ms each while the server thread starts.
				s.send(new DatagramPacket(new byte[] { 1 }, 1, InetAddress.getLoopbackAddress(), server.mUdpPort));
				try {
					s.receive(pkg);
					answer = new String(reply, 0, pkg.getLength());
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			assertEquals("ip: 127.0.0.1, port: " + server.mTcpPort, answer);

			// Posing as a server's announcement, this text is sent to the client's UDP port. The
			// client parses the ip and port from it and adopts them.
			byte[] offer = "ip: 127.0.0.9, port: 4567".getBytes();
			for (int i = 0; i < 50 && !"127.0.0.9".equals(client.getServerIp()); i++) {
				s.send(new DatagramPacket(offer, offer.length, InetAddress.getLoopbackAddress(), client.mUdpPort));
				Thread.sleep(100);
			}
			assertEquals("127.0.0.9", client.getServerIp());
			assertEquals(4567, client.getServerPort());
		}
	}

	@Test
	public void searchStoppedBeforeAnyReplyEndsQuietly() throws Exception {
		try (DatagramSocket free = new DatagramSocket(0)) {
			client.mUdpPort = free.getLocalPort();
		}
		// Swaps the default handler to catch any exception thrown on the search thread after it is
		// stopped.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			client.startUdpSearch();
			client.stopUdpSearch();
			// Joins threads started by startUdpSearch, which carry the default Thread-n names.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.getName().startsWith("Thread-")) {
					t.join(5000);
				}
			}
			assertNull(crash[0]);
			// No reply arrived, so the server IP set in setUp is unchanged.
			assertEquals("127.0.0.1", client.getServerIp());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void clientGoesOnToHeartBeatsAfterABrokenFileList() throws Exception {
		// A fake server takes the place of CldSocketServer so the test controls every packet the
		// client receives.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			fake.setSoTimeout(5000);
			client.mTcpPort = fake.getLocalPort();
			client.start(CldWifiProtocol.parseVersion(CldWifiProtocolTest.DEVICE));
			try (Socket s = fake.accept()) {
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				assertEquals(ProtocolType.PROT_DEVICE_INFO, CldWifiProtocol.parseStream(in).code);
				byte[] list = CldWifiProtocol.packData(ProtocolType.PROT_FILE_LIST, "broken");
				// Flipping a bit in the last byte corrupts the file list packet. The client must
				// get past it and still send a heartbeat.
				list[list.length - 1] ^= 1;
				s.getOutputStream().write(CldWifiProtocol.packData(ProtocolType.PROT_VER_STATUS, "1,LIC9"));
				s.getOutputStream().write(list);
				assertEquals(ProtocolType.PROT_HEART_BEAT, CldWifiProtocol.parseStream(in).code);
			}
		}
	}

	/** The server listens from its own thread, soon after start. */
	private Socket connect(String localAddress) throws Exception {
		// Retries refused connections every 50 ms and rethrows after the 42nd attempt, about 2 s.
		for (int i = 0;; i++) {
			Socket s = new Socket();
			try {
				if (null != localAddress) {
					// Binding to a chosen local address lets a test connect from a second loopback
					// address.
					s.bind(new InetSocketAddress(localAddress, 0));
				}
				s.connect(new InetSocketAddress("127.0.0.1", server.mTcpPort), 2000);
				s.setSoTimeout(5000);
				return s;
			} catch (java.net.ConnectException e) {
				s.close();
				if (i > 40) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	private static SyncFileList.ReqFile request(String name, int offset) {
		SyncFileList.ReqFile req = new SyncFileList.ReqFile();
		req.fileName = name;
		req.offset = offset;
		// With offset 0 and length -1, the whole file is sent, as the whole-file test shows.
		req.length = -1;
		req.version = "v1";
		return req;
	}

	private static boolean waitFor(Events side, String event) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !side.events.contains(event); i++) {
			Thread.sleep(50);
		}
		return side.events.contains(event);
	}

	/** Robolectric's clock stands still unless moved; a transfer's progress goes by it. */
	private static Thread advanceClock() throws InterruptedException {
		long start = SystemClock.elapsedRealtime();
		Thread t = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
				Thread.yield();
			}
		});
		t.start();
		// Waits until the clock thread has moved time at least once, so the transfer starts with
		// time already advancing.
		while (SystemClock.elapsedRealtime() == start) {
			Thread.sleep(1);
		}
		return t;
	}
}
