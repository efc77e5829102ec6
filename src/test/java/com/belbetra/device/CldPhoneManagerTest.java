/*
 * Tests CldPhoneManager's readings against Robolectric shadows: operator, SIM, cell location,
 * screen, the system info bytes and the order of sources that getImei tries. The replacement hook
 * and the cached IMEI are static, so tearDown clears both; setUp points the serial file at a
 * missing path so that storage yields nothing unless a test writes it.
 */
package com.belbetra.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.belbetra.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CldPhoneManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TelephonyManager tm;

	@Before
	public void setUp() {
		TestApp.init();
		// Uses the TelephonyManager the manager already holds, so shadow changes reach what it
		// reads.
		tm = CldPhoneManager.getTm();
		CldPhoneStorage.mSerialFile = new File(tmp.getRoot(), "no-card").getPath();
	}

	@After
	public void tearDown() {
		CldPhoneManager.setReplaceFunc(null);
		// Resetting to "unknown" makes the next getImei look through the sources again.
		ReflectionHelpers.setStaticField(CldPhoneManager.class, "mImeiNum", "unknown");
	}

	@Test
	public void deviceFacts() {
		shadowOf(tm).setSimOperator("46001");
		shadowOf(tm).setSubscriberId("460011234567890");
		// The space is dropped: "8986 0012" reads as "89860012".
		shadowOf(tm).setSimSerialNumber("8986 0012");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number("+8613800000000");
		// LAC 4124 and CID 3941753, read back through getLAC and getCID below.
		shadowOf(tm).setCellLocation(gsm(4124, 3941753));

		assertEquals(CldPhoneManager.PROVIDER_CHINAUNICOM, CldPhoneManager.getServiceProvider());
		assertEquals("460011234567890", CldPhoneManager.getImsi());
		assertEquals("89860012", CldPhoneManager.getSimSerialNumber());
		assertTrue(CldPhoneManager.isSimReady());
		assertEquals("+8613800000000", CldPhoneManager.getPhoneNumber());
		assertEquals(Build.MODEL, CldPhoneManager.getPhoneModel());
		// 35 is the SDK level these tests run under.
		assertEquals("35", CldPhoneManager.getSDKVersion());
		assertEquals(3941753, CldPhoneManager.getCID());
		assertEquals(4124, CldPhoneManager.getLAC());
		assertTrue(CldPhoneManager.getScreenWidth() > 0);
	}

	@Test
	public void providerFromSimOperator() {
		// 46000, 46002 and 46007 give 1; 46001 gives 2; 46003 and 46099 give 3; 46011 and 31026
		// give 0.
		String[] operators = { "46000", "46002", "46007", "46001", "46003", "46099", "46011", "31026" };
		int[] providers = { 1, 1, 1, 2, 3, 3, 0, 0 };
		for (int i = 0; i < operators.length; i++) {
			shadowOf(tm).setSimOperator(operators[i]);
			// The operator code is the message, so a failure names the case.
			assertEquals(operators[i], providers[i], CldPhoneManager.getServiceProvider());
		}
	}

	@Test
	public void imeiFromHookDeviceStorageWifiThenBluetooth() throws Exception {
		// A hook result wins over every other source.
		CldPhoneManager.setReplaceFunc(() -> "HOOKED");
		assertEquals("HOOKED", CldPhoneManager.getImei());
		// An empty hook result falls through to the device id.
		CldPhoneManager.setReplaceFunc(() -> "");

		// The device id is read once, at init.
		ReflectionHelpers.setStaticField(CldPhoneManager.class, "mTelephonyManager", null);
		// Spaces are dropped: "35 2099 001" reads as "352099001".
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setDeviceId("35 2099 001");
		// With the field cleared, init is run again to pick up the new device id.
		CldPhoneManager.init();
		assertEquals("352099001", CldPhoneManager.getImei());

		File serial = tmp.newFile("serial");
		// The trailing newline is not part of the result "0x1234abcd".
		Files.write(serial.toPath(), "0x1234abcd\n".getBytes());
		CldPhoneStorage.mSerialFile = serial.getPath();
		ReflectionHelpers.setStaticField(CldPhoneManager.class, "mImeiNum", "unknown");
		assertEquals("0x1234abcd", CldPhoneManager.getImei());

		CldPhoneStorage.mSerialFile = new File(tmp.getRoot(), "no-card").getPath();
		// Takes the WifiManager CldPhoneNet holds, so the MAC set here is the one read.
		WifiManager wm = ReflectionHelpers.getStaticField(CldPhoneNet.class, "mWifiManager");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(wm).setConnectionInfo(info);
		ReflectionHelpers.setStaticField(CldPhoneManager.class, "mImeiNum", "unknown");
		// Colons become Z: "aa:bb:cc:dd:ee:ff" gives "aaZbbZccZddZeeZff".
		assertEquals("aaZbbZccZddZeeZff", CldPhoneManager.getImei());

		// An all-zero MAC is passed over, so the Bluetooth address is used next, in the same Z
		// form.
		shadowOf(info).setMacAddress("00:00:00:00:00:00");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("11:22:33:44:55:66");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReflectionHelpers.setStaticField(CldPhoneManager.class, "mImeiNum", "unknown");
		assertEquals("11Z22Z33Z44Z55Z66", CldPhoneManager.getImei());
	}

	@Test
	public void systemInfoLayout() {
		byte[] info = new byte[12];
		assertEquals(0, CldPhoneManager.getSystemInfo(info));
		// Bytes 0 and 1 hold the screen width, low byte first; byte 8 holds the SDK level and byte
		// 11 is 0.
		assertEquals(CldPhoneManager.getScreenWidth(), (info[0] & 0xFF) | (info[1] & 0xFF) << 8);
		assertEquals(35, info[8]);
		assertEquals(0, info[11]);
		// An array shorter than 12 bytes is refused with -1.
		assertEquals(-1, CldPhoneManager.getSystemInfo(new byte[11]));
	}

	@Test
	public void cdmaCellGivesBaseStationAndNetwork() {
		CdmaCellLocation cdma = new CdmaCellLocation();
		// Base station 77, latitude 0, longitude 0, system 13824, network 5: for CDMA, CID comes
		// from the base station and LAC from the network, and the GSM cell id is 0.
		cdma.setCellLocationData(77, 0, 0, 13824, 5);
		shadowOf(tm).setCellLocation(cdma);
		assertEquals(77, CldPhoneManager.getCID());
		assertEquals(5, CldPhoneManager.getLAC());
		assertEquals(0, CldPhoneManager.getGsmCellid());
	}

	/** The device's neighbouring cells, which Robolectric does not play. */
	@Implements(TelephonyManager.class)
	public static class Neighbours extends ShadowTelephonyManager {
		/**
		 * The list the shadow returns; null models a device with no neighbour data.
		 */
		static List<NeighboringCellInfo> cells;

		@Implementation
		protected List<NeighboringCellInfo> getNeighboringCellInfo() {
			return cells;
		}
	}

	@Test
	@Config(shadows = Neighbours.class)
	public void neighbourCellFromTheDevice() {
		// Re-running init under this test's shadow config makes the manager take a
		// TelephonyManager that uses Neighbours.
		ReflectionHelpers.setStaticField(CldPhoneManager.class, "mTelephonyManager", null);
		CldPhoneManager.init();
		// rssi 20 and cid 4711, read back through getGsmNBRssi and getGsmNBCid.
		Neighbours.cells = Collections.singletonList(new NeighboringCellInfo(20, 4711));
		assertEquals(4711, CldPhoneManager.getGsmNBCid());
		assertEquals(20, CldPhoneManager.getGsmNBRssi());
		Neighbours.cells = null;
		// A null list gives 0.
		assertEquals(0, CldPhoneManager.getGsmNBCid());
	}

	/**
	 * Builds a GSM location from a LAC and a CID.
	 */
	static GsmCellLocation gsm(int lac, int cid) {
		GsmCellLocation gsm = new GsmCellLocation();
		gsm.setLacAndCid(lac, cid);
		return gsm;
	}
}
