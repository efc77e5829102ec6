/*
 * Tests CldCrashHandler and its monitor service. The first test checks that init installs the
 * handler as the default uncaught-exception handler and that start launches CldAppMonitorService
 * in its own ":monitor" process. The second runs the service against the log buffer file named by
 * the LOGCAT_BUFFER environment variable. It feeds logcat-style lines into that file and checks
 * which ones reach the trace file. Both tests restore the previous default handler, and the second
 * also stops the service's logcat process in finally.
 */
package com.belbetra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.belbetra.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CldCrashHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initRegistersHandlerAndStartStartsMonitor() throws Exception {
		Application app = TestApp.init();
		// Saved so the handler installed by init cannot outlive this test.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			CldCrashHandler.getInstance().init(app, null);
			assertSame(CldCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			assertTrue(CldCrashHandler.getTraceLogFile().endsWith("/logtrace.cr"));
			CldCrashHandler.getInstance().start();
			assertEquals(CldAppMonitorService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(app.getPackageName() + ":monitor", app.getPackageManager()
					.getServiceInfo(new ComponentName(app, CldAppMonitorService.class), 0).processName);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void monitorCopiesOwnAndCrashLinesIntoTrace() throws Exception {
		Application app = TestApp.init();
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
		proc.processName = app.getPackageName();
		// The fake process list gives the app pid 4321, so lines carrying that pid count as the
		// app's own.
		proc.pid = 4321;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(proc));
		File trace = new File(tmp.getRoot(), "trace.cr");
		File buffer = new File(System.getenv("LOGCAT_BUFFER"));
		// This line must not reach the trace, because the service clears the buffer before
		// following it.
		Files.write(buffer.toPath(), "stale line\n".getBytes());
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		CldCrashHandler.getInstance().init(app, trace.getPath());
		// init installs the handler, and the previous one is put straight back while the trace
		// path stays set.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		// Lines with the Noisy tag are dropped as well.
		CldCrashHandler.getInstance().addLogFilter(new String[] { "Noisy" });
		CldCrashHandler.getInstance().setLogHeader("MyApp 2.3 trace, user 42");

		CldAppMonitorService service = Robolectric.buildService(CldAppMonitorService.class).create().get();
		try {
			// The service empties the buffer with "logcat -c" before it follows it.
			for (int i = 0; i < 100 && buffer.length() > 0; i++) {
				Thread.sleep(100);
			}
			// Of these lines, "own line" passes and "other process" is dropped for its pid. "crash
			// stack" from DEBUG is kept despite its pid, while dalvikvm and Noisy are dropped even
			// with the app's pid.
			append(buffer, "12-16 10:00:00.000 W/App( 4321): own line\n"
					+ "12-16 10:00:00.001 W/Other(  999): other process\n"
					+ "12-16 10:00:00.002 I/DEBUG(   77): crash stack\n"
					+ "12-16 10:00:00.003 W/dalvikvm( 4321): filtered tag\n"
					+ "12-16 10:00:00.004 W/Noisy( 4321): app filter\n");
			// Waits past the 2 s flush interval, so the next appended line triggers a write.
			Thread.sleep(2500);
			// Lines are flushed at most every 2 s, when the next line comes.
			append(buffer, "12-16 10:00:03.000 E/App( 4321): next line\n");
			String text = "";
			// Polls the trace for up to 10 s (100 × 100 ms) until the crash line arrives.
			for (int i = 0; i < 100 && !text.contains("crash stack"); i++) {
				Thread.sleep(100);
				text = trace.exists() ? CldLogTest.read(trace.getPath()) : "";
			}
			// The header set with setLogHeader comes first in the trace.
			assertTrue(text.startsWith("MyApp 2.3 trace, user 42"));
			assertTrue(text.contains("own line"));
			assertTrue(text.contains("crash stack"));
			assertFalse(text.contains("other process"));
			assertFalse(text.contains("filtered tag"));
			assertFalse(text.contains("app filter"));
			assertFalse(text.contains("stale line"));
		} finally {
			CldCrashHandler.getInstance().addLogFilter(null);
			CldCrashHandler.getInstance().setLogHeader(null);
			// Sets the exit flag and kills the logcat process so nothing keeps following the
			// buffer after the test.
			ReflectionHelpers.setField(service, "mExitLogFlag", true);
			Process logcat = ReflectionHelpers.getField(service, "mLogProcess");
			if (null != logcat) {
				logcat.destroy();
			}
		}
	}

	private static void append(File file, String lines) throws Exception {
		Files.write(file.toPath(), lines.getBytes(), StandardOpenOption.APPEND);
	}
}
