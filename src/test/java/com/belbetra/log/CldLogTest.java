/*
 * Tests CldLog's static switches that send messages to logcat, to a log file or to both, its
 * size-capped rollover of log files into numbered siblings, and the header naming the app and
 * device. The switches are static, so state set in one test carries into the next unless
 * restoreDefaults puts it back after each test.
 */
package com.belbetra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Log;

import com.belbetra.TestApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CldLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreDefaults() {
		// Puts back a 1 MiB size cap with ten numbered files, which the rollover test lowers, and
		// turns logcat and file output back on with E mode off.
		new CldLog().setLogFileSizeNum(1024 * 1024, (short) 10);
		CldLog.setLogCat(true);
		CldLog.setLogFile(true);
		CldLog.setLogEMode(false);
	}

	@Test
	public void logcatAndFileLog() throws Exception {
		String file = new File(tmp.getRoot(), "cld.txt").getPath();
		CldLog.setLogFileName(file);
		CldLog.e("MyTag", "boom");
		// ShadowLog keeps what Robolectric's Log received, so the logcat path can be checked
		// without a device. The message arrives with a " @" suffix appended.
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("MyTag").get(0);
		assertEquals(Log.ERROR, item.type);
		assertTrue(item.msg.startsWith("boom @"));

		// f writes to the file only. With logcat off, d reaches no logcat tag at all. With E mode
		// on, w is also copied to the file, as the two contains checks below show.
		CldLog.f("FileTag", "to file");
		CldLog.setLogCat(false);
		CldLog.d("Quiet", "dropped");
		assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());
		CldLog.setLogEMode(true);
		CldLog.w("EMode", "also to file");
		String text = read(file);
		assertTrue(text.contains("[FileTag]to file @"));
		assertTrue(text.contains("[EMode]also to file @"));

		String nolimit = new File(tmp.getRoot(), "nolimit.txt").getPath();
		// The no-limit writer appends each text followed by CRLF and keeps earlier content, so two
		// calls give two lines.
		CldLog.logToFileNoSizeLimit(nolimit, "line", false);
		CldLog.logToFileNoSizeLimit(nolimit, "line", false);
		assertEquals("line\r\nline\r\n", read(nolimit));
	}

	@Test
	public void rollsOverIntoNumberedFiles() throws Exception {
		// 100 KiB plus one byte means each 110 KiB write is over the cap, so every write after the
		// first rolls over. Trace: A is current; B moves A to 0; C moves B to 1; D moves C to 2; E
		// has no room, so A is dropped and B, C, D shift down to 0, 1, 2.
		new CldLog().setLogFileSizeNum(100 * 1024 + 1, (short) 3);
		String file = new File(tmp.getRoot(), "roll.txt").getPath();
		for (char c = 'A'; c <= 'E'; c++) {
			byte[] big = new byte[110 * 1024];
			Arrays.fill(big, (byte) c);
			assertTrue(CldLog.logToFile(file, big, big.length, false));
		}
		// Three numbered files at most: the oldest is dropped and the rest move down.
		assertEquals('B', read(file + "0").charAt(0));
		assertEquals('C', read(file + "1").charAt(0));
		assertEquals('D', read(file + "2").charAt(0));
		assertEquals('E', read(file).charAt(0));
		assertFalse(new File(file + "3").exists());
	}

	@Test
	public void headerNamesAppAndDevice() {
		TestApp.init();
		// TestApp.init supplies the package and version the header must contain. A null kind falls
		// back to "log".
		String header = CldLog.getLogHeader("trace");
		assertTrue(header.contains("trace info for com.belbetra V1.0.0(1)"));
		assertTrue(header.contains("model: " + Build.MODEL));
		assertTrue(CldLog.getLogHeader(null).contains("log info for"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}
}
