/*
 * Checks that errors reach the report server, both through a report the app files itself for a
 * send whose content type it cannot detect and through an exception that escapes a worker thread.
 * Each report starts with a version line and then its source.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;

public class ErrorReportsTest extends JobTestBase {

    @Test
    public void reportedAndUncaughtErrorsReachTheReportServer() throws Exception {
        startMain();
        mController.newIntent(new Intent(Intent.ACTION_SEND).setType("*/*"));
        List<String> reports = mServer.getErrorReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith("Version: 1.0\n\nDravitraActivity: "));
        assertTrue(reports.get(0).contains("content type '*/*' could not be detected"));

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("uncaught boom");
        }, "worker");
        thread.start();
        // The uncaught handler runs on the worker before that thread ends, so once join returns
        // the second report has been sent.
        thread.join();
        reports = mServer.getErrorReports();
        assertEquals(2, reports.size());
        // The report names its source by Thread.toString, which begins with "Thread[" and the
        // thread's name.
        assertTrue(reports.get(1).startsWith("Version: 1.0\n\nThread[worker,"));
        assertTrue(reports.get(1).contains("java.lang.IllegalStateException: uncaught boom"));
    }
}
