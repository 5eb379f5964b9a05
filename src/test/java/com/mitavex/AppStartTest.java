/*
 * Starts from the application's own startup, without the shared test base. It checks the build
 * version, site list URL and default tracker ID that startup leaves, then builds the launcher. The
 * launcher must show exactly one dialog saying the device is not correctly configured. Pressing
 * its positive button must finish the launcher once the main looper has run.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.mitavex.settings.GlobalSettings;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHService;
import com.mitavex.virtualhotel.mautourco.MitavexLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 1: the application sets itself up, and the launcher's copy-protection check refuses this
 * machine: its dialog shows and OK finishes the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherRefusesAnUnconfiguredDeviceAndOkFinishes() {
        // The app's uncaught-exception handler ends the process (System.exit): put back the one it replaced.
        Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(VHApplication.getInstance(), "defaultUEH"));
        // Robolectric creates the application before the test method runs, so these values reflect
        // its startup alone.
        assertEquals("3.4.1", GlobalSettings.BUILD_CONFIG.VERSION_NAME);
        assertEquals("http://127.0.0.1:8080/sites.json", LocalConfiguration.getSourceURL());
        assertEquals("UA-00000000-1", VHService.getInstance().googleTracker.get("&tid"));

        // setup() drives the activity through create, start and resume. A dialog shown from either
        // onCreate or onResume would therefore be counted below.
        ActivityController<MitavexLauncher> controller = Robolectric.buildActivity(MitavexLauncher.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("not correctly configured"));
        // No second dialog from onResume.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect may be posted to the main looper; idling runs it before isFinishing
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
