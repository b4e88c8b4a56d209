/*
 * Drives AppActivity's static system helpers against a freshly set-up activity under Robolectric.
 * It covers cache clearing, CPU, battery, thermal, temperature and file-size queries, the
 * render-thread performance hint session, and a crash report written in one run and offered at the
 * next start. The two nested shadows supply PerformanceHintManager and its Session, which
 * Robolectric lacks. They record the requested target and each reported duration in static fields
 * that the assertions read. Tests idle the main looper before checking effects that may have been
 * posted to it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PerformanceHintManager;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9, 12, 14 and 15: caches, system info, the render-thread hint session and the crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemTest.ShadowHintManager.class, SystemTest.ShadowHintSession.class})
public class SystemTest {
    @Test
    public void clearUpdateCachesEmptiesTheCacheDirsAndKeepsThem() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // A nested directory holding a file checks that clearing reaches into subfolders, not only
        // top-level files.
        File nested = new File(activity.getCacheDir(), "patch/v2");
        assertTrue(nested.mkdirs());
        Files.write(new File(nested, "a.pak").toPath(), new byte[10]);
        Files.write(new File(activity.getExternalCacheDir(), "b.tmp").toPath(), new byte[10]);

        // Idling the main looper afterwards runs any work the call posted there before the checks.
        AppActivity.clearUpdateCaches();
        shadowOf(Looper.getMainLooper()).idle();
        // The cache directory itself must survive; only its contents go.
        assertTrue(activity.getCacheDir().isDirectory());
        assertEquals(0, activity.getCacheDir().list().length);
        assertEquals(0, activity.getExternalCacheDir().list().length);
    }

    @Test
    public void systemInfoComesFromProcBatteryAndPower() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        float cpu = AppActivity.getCpuUsage();
        assertTrue("cpu " + cpu, cpu >= 0f && cpu <= 100f);
        // Makes Process.myPid() return the JVM's real pid, so a per-process CPU reading refers to
        // a process that exists on the host.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        float app = AppActivity.getAppCpuUsage();
        assertTrue("app " + app, app >= 0f && app <= 100f);

        // Battery temperature is given in tenths of a degree Celsius, so 315 must come back as
        // 31.5. The broadcast is sent sticky so that a later lookup can still read it.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        assertEquals(31.5f, AppActivity.getBatteryTemperature(), 0.001f);

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, AppActivity.getDeviceThermalStatus());

        float temp = AppActivity.getDeviceTemperature();
        // -1 is accepted as "no reading"; any other value must be a plausible temperature.
        assertTrue("temp " + temp, temp == -1f || (temp > 0f && temp < 150f));

        File f = new File(activity.getFilesDir(), "sized.bin");
        Files.write(f.toPath(), new byte[123]);
        assertEquals(123L, AppActivity.getFileSize(f.getPath()));
        // A missing file gives -1 rather than 0 or an exception.
        assertEquals(-1L, AppActivity.getFileSize(new File(activity.getFilesDir(), "missing").getPath()));
    }

    @Test
    public void renderThreadGetsAHintSessionThatReceivesFrameWork() {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.boostRenderThread();
        // A 60 fps frame budget: 1_000_000_000 / 60 = 16_666_666 ns, with integer division
        // dropping the remainder.
        assertEquals(1_000_000_000L / 60, ShadowHintManager.target);
        AppActivity.reportFrameWorkNs(12_000_000L);
        // Each reported duration goes straight to the session: one 12 ms report yields exactly one
        // entry.
        assertEquals(List.of(12_000_000L), ShadowHintSession.reported);
    }

    @Test
    public void crashFromOneRunIsOfferedAtTheNextStart() throws Exception {
        File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.txt");
        Robolectric.buildActivity(AppActivity.class).setup();
        // Before any crash there is no report file, so startup must show no dialog.
        assertNull("nothing pending, no dialog", ShadowAlertDialog.getLatestAlertDialog());
        // Calls the default handler directly, as the runtime would for an uncaught exception,
        // without ending the test thread. The report must be on disk when the call returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("IllegalStateException: boom"));

        AppActivity next = Robolectric.buildActivity(AppActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button shares the report as a chooser wrapping an ACTION_SEND whose text
        // holds the trace, and the file is then deleted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(next).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
        assertFalse(report.exists());

        // A second start with a hand-written report checks that the negative button also deletes
        // the file.
        Files.write(report.toPath(), "earlier crash".getBytes());
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(report.exists());
    }

    /** The platform's ADPF service, which Robolectric lacks: gives a session and keeps its target. */
    @Implements(PerformanceHintManager.class)
    public static class ShadowHintManager {
        /**
         * Target duration from the last createHintSession call, read by the render-thread test.
         */
        static long target;

        @Implementation
        protected static PerformanceHintManager create() {
            // Builds an instance through its non-public constructor, which takes a long, for the
            // shadowed methods to act on.
            return ReflectionHelpers.callConstructor(PerformanceHintManager.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }

        @Implementation
        protected PerformanceHintManager.Session createHintSession(int[] tids, long targetNs) {
            target = targetNs;
            // Its calls are routed to ShadowHintSession.
            return new PerformanceHintManager.Session(1L);
        }
    }

    @Implements(PerformanceHintManager.Session.class)
    public static class ShadowHintSession {
        /**
         * Every duration passed to reportActualWorkDuration, in call order.
         */
        static final List<Long> reported = new ArrayList<>();

        @Implementation
        protected void reportActualWorkDuration(long ns) {
            reported.add(ns);
        }
    }
}
