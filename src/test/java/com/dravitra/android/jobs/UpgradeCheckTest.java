/*
 * Serves an update status from a fresh server and checks that the main screen shows its message in
 * a dialog. Install opens the store's search for the app and finishes the screen, while Cancel
 * only finishes it. The dialog is shown twice, with the recorded dialogs reset and the main screen
 * restarted in between.
 */
package com.dravitra.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.stubs.DravitraServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

public class UpgradeCheckTest extends JobTestBase {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void upgradeCheckShowsStatusMessageAndInstallOrCancel() throws Exception {
        File status = mFolder.newFile("status-v200.json");
        // The status and message fields here drive the dialog's kind and its text.
        Files.writeString(status.toPath(), "{\"status\": \"update\", \"message\": \"Please update\"}");
        mServer.stop();
        // The replacement server serves this file; its port becomes the HTTP proxy port so the
        // app's requests reach it.
        mServer = DravitraServer.start(0, status);
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));

        DravitraActivity main = startMain();
        AlertDialog dialog = upgradeDialog();
        assertEquals("Please update", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("finish after Install", main::isFinishing);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pname:com.lanteto.dravitra", market.getDataString());

        mController.pause().stop().destroy();
        // Clears the recorded dialogs, so the next wait finds the second run's dialog and not the
        // first.
        ShadowDialog.reset();
        main = startMain();
        upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("finish after Cancel", main::isFinishing);
        // Cancel starts no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private AlertDialog upgradeDialog() throws InterruptedException {
        // Polled, because the dialog appears only after the status has been fetched.
        waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
