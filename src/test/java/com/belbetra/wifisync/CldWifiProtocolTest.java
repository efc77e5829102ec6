/*
 * Round-trip tests for CldWifiProtocol: each case packs a code and a comma-separated body with
 * packData, then reads it back with parseData or parseStream and checks the typed result. Damaged
 * packets, short bodies and bad arguments must come back as null, and the QR and version parsers
 * are checked on the shared DEVICE string.
 */
package com.belbetra.wifisync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CldWifiProtocolTest {
	/**
	 * Twelve comma fields; the asserts below read its fourth field as devNo, its seventh as status
	 * and its ninth as freeSize.
	 */
	static final String DEVICE = "car,1.2,map3,D01,LIC,SAFE,1,100,200,bt,wifi,icc";

	@Test
	public void packAndParseRoundTrips() {
		ParseObject dev = CldWifiProtocol.parseData(CldWifiProtocol.packData(ProtocolType.PROT_DEVICE_INFO, DEVICE));
		assertEquals(ProtocolType.PROT_DEVICE_INFO, dev.code);
		assertEquals(DEVICE, dev.obj.toString());
		assertEquals(200, ((SyncDeviceInfo) dev.obj).freeSize);

		// Two lists: the first declares 2 files (a.dat 100, b.dat 200), the second declares 0; the
		// trailing 2 matches that list count.
		byte[] list = CldWifiProtocol.packData(ProtocolType.PROT_FILE_LIST,
				"1,2,maps,300,v1,a.dat,100,b.dat,200,2,0,none,0,v2", 2);
		@SuppressWarnings("unchecked")
		List<SyncFileList> fls = (List<SyncFileList>) CldWifiProtocol.parseData(list).obj;
		assertEquals(2, fls.size());
		assertEquals("b.dat", fls.get(0).files[1].fileName);
		assertEquals(200, fls.get(0).files[1].fileSize);
		assertEquals("2,0,none,0,v2", fls.get(1).toString());

		SyncFileList.ReqFile req = (SyncFileList.ReqFile) CldWifiProtocol
				.parseData(CldWifiProtocol.packData(ProtocolType.PROT_FILE_REQ, "a.dat,10,-1,v1")).obj;
		assertEquals("a.dat,10,-1,v1", req.toString());

		ParseObject status = CldWifiProtocol.parseStream(
				new ByteArrayInputStream(CldWifiProtocol.packData(ProtocolType.PROT_VER_STATUS, "1,LIC")));
		assertEquals(ProtocolType.PROT_VER_STATUS, status.code);
		assertEquals("1,LIC", status.obj);
		// Code 9 has no typed body, so the raw string comes back.
		assertEquals("hello", CldWifiProtocol.parseData(CldWifiProtocol.packData(9, "hello")).obj);
	}

	@Test
	public void refusesBadPackets() {
		byte[] data = CldWifiProtocol.packData(ProtocolType.PROT_HEART_BEAT, "0");
		// Overwriting a single byte of the packet must make both parsers refuse it.
		data[16] = '1';
		assertNull(CldWifiProtocol.parseData(data));
		assertNull(CldWifiProtocol.parseStream(new ByteArrayInputStream(data)));
		// Ten zero bytes are too few to form a packet.
		assertNull(CldWifiProtocol.parseStream(new ByteArrayInputStream(new byte[10])));
		assertNull(CldWifiProtocol.parseData(CldWifiProtocol.packData(1, "car,1.2,map3")));
		assertNull(CldWifiProtocol.parseData(CldWifiProtocol.packData(4, "a.dat,10,-1")));
		// The list declares 2 files but carries only one.
		assertNull(CldWifiProtocol.parseData(CldWifiProtocol.packData(3, "1,2,maps,300,v1,a.dat,100")));
		// A count of 11 with only one list present is rejected.
		assertNull(CldWifiProtocol.parseData(CldWifiProtocol.packData(3, "1,0,maps,0,v1", 11)));
		assertNull(CldWifiProtocol.packData(1, ""));
		assertNull(CldWifiProtocol.packData(-1, "x"));
	}

	@Test
	public void qrAndVersionStrings() {
		// The device fields are read only after the cldqr prefix; without it the result is null.
		assertEquals("D01", CldWifiProtocol.parseQrVersion("cldqr://f=u&p=" + DEVICE).devNo);
		assertNull(CldWifiProtocol.parseQrVersion(DEVICE));
		assertEquals(1, CldWifiProtocol.parseVersion(DEVICE + ",extra").status);
		// A trailing empty twelfth field is rejected.
		assertNull(CldWifiProtocol.parseVersion("a,b,c,d,e,f,1,2,3,g,h,"));
	}
}
