package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.callenor.lv.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import site.Site;

/**
 * Tests the debug report that the main screen's menu sends to the site. The report carries the
 * device model and the logged errors with their traces. A second report is sent from the app's
 * uncaught-exception handler. A site that cannot store a report makes the app show an error alert.
 */
public class DebugTest extends LvTest {

    // with no network the main screen makes no call of its own, and logs an error
    private static MainActivity offlineMain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void debugReportReachesTheSite() throws Exception {
        MainActivity main = offlineMain();

        // The offline start logged an error with its trace, and that log goes into the stored
        // report together with the model.
        shadowOf(main).clickMenuItem(R.id.sendDebug);
        idleUntil(() -> "Спасибо!".equals(alertText()));
        String report = site.reports.get(0);
        assertTrue(report.contains("MODEL: " + Lv.model));
        assertTrue(report.contains("ERROR: not connect to internet\n\tTraces:\n\tMainActivity.java, MainActivity.onCreate:"));

        // Android's own handler, which ends the process
        Throwable[] ended = new Throwable[1];
        // The test's handler records the throwable instead of ending the process. The app's
        // handler must send its report and then pass the throwable on, as ended[0] shows.
        Lv.defaultUncaughtExceptionHandler = (thread, e) -> ended[0] = e;
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("сбой"));
        idleUntil(() -> site.reports.size() == 2);
        assertTrue(site.reports.get(1).contains("Message:\nсбой"));
        assertEquals("сбой", ended[0].getMessage());
    }

    @Test
    public void failedReportAlerts() throws Exception {
        MainActivity main = offlineMain();
        site.stop();
        // a site that can't store the report: its report file is a folder
        site = new Site(new File("stubs/site"), "localhost", new File("target"));
        site.start(0, 0, 30);
        // The report goes to Lv.uri, so it is pointed at the new site.
        Lv.uri = site.uri();

        shadowOf(main).clickMenuItem(R.id.sendDebug);
        idleUntil(() -> alertText() != null);
        // The alert begins with the app's prefix and goes on with the server's own message.
        assertTrue(alertText().startsWith("Ошибка отправки отчета: Отчет не сохранен"));
    }
}
