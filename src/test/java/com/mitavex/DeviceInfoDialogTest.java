/*
 * Robolectric tests of the hidden device information dialog and the two screens its buttons lead
 * to. Each test goes through openDeviceInfo. It points the updater at a closed local port, sends a
 * battery broadcast, passes the Welcome screen to the Menu, and taps the hidden view five times.
 * The test then checks the latest dialog. After each test, dropTheUpdater clears the updater's
 * static instance, so the next test builds a fresh one aimed at its own port.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.mitavex.update.AutoUpdate;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhservice.LocalConfiguration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/**
 * Job 24: five quick taps on the Menu's hidden `dummy` view open DeviceInfoDialog; its Update
 * button runs an update check, its Settings button the administration password dialog.
 */
public class DeviceInfoDialogTest extends AppTestBase {

    @After
    public void dropTheUpdater() {
        // Clearing the static instance means the next initUpdater builds a new updater rather than
        // reusing one aimed at the previous test's port.
        ReflectionHelpers.setStaticField(AutoUpdate.class, "instance", null);
    }

    /** Goes to the Menu, with the updater built as VHMainActivity builds it, and taps `dummy` five times. */
    private static Dialog openDeviceInfo() throws Exception {
        // The update servers are ports of this machine where nothing listens: every check fails.
        String closed;
        // Port 0 asks the system for a free port. The socket closes when the try block ends, so
        // nothing listens there and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "https://127.0.0.1:" + socket.getLocalPort() + "/app-updates";
        }
        // Both update hosts get the same closed address, so the check fails whichever host is
        // tried.
        LocalConfiguration.setUpdateHosts(closed, closed);
        VHApplication.getInstance().initUpdater();
        // The dialog's battery label reads this sticky broadcast: level 57 of scale 100 gives
        // 0.57, and the charging status adds the word charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        // selectSite gives the Welcome screen its site, and Continue starts the Menu whose intent
        // nextStarted then takes.
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        MenuActivity menu = start(MenuActivity.class, nextStarted(MenuActivity.class));
        waitFor("menu tiles", () -> menu.findViewById(R.id.menu_page_gridview) != null);
        // The five clicks come with no time between them, so they count as quick taps.
        for (int i = 0; i < 5; i++) {
            menu.findViewById(R.id.dummy).performClick();
        }
        // Lets posted work run, so the dialog is shown before the latest dialog is read.
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceInfoDialog && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void fiveTapsShowTheDeviceAndUpdateRunsACheckBehindAProgressDialog() throws Exception {
        Dialog info = openDeviceInfo();
        assertTrue(shadowOf(info).getTitle().toString().endsWith(" 3.4.1 (50)"));
        assertTrue(text(info, R.id.macLabel).startsWith("MAC:   "));
        assertTrue(text(info, R.id.wifiNameLabel).startsWith("Wifi SSID:   "));
        // 0.57 is the level 57 over the scale 100 from the broadcast in openDeviceInfo.
        assertEquals("Battery level:   0.57 charging", text(info, R.id.batteryLevelLabel));
        assertTrue(text(info, R.id.dateLabel).startsWith("Date:   "));
        // %1$tF gives year-month-day and %1$tT gives hours, minutes and seconds, both from the
        // same next-check time the updater reports.
        assertEquals(String.format("Next update check:   %1$tF %1$tT", AutoUpdate.getNextUpdateTime()), text(info, R.id.updateShedule));

        info.findViewById(R.id.updateButton).performClick();
        // The Update button shows a ProgressDialog while the check runs, so it is now the latest
        // dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The check fails against the closed port, the progress dialog is dismissed, and a toast
        // reports that no updates were found.
        waitFor("the update check to end", () -> !progress.isShowing());
        assertEquals("No updates found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenTheSystemSettingsOnlyForTheAdministrationPassword() throws Exception {
        openDeviceInfo().findViewById(R.id.settingsButton).performClick();
        Dialog access = ShadowDialog.getLatestDialog();
        assertTrue(access instanceof AdministrationAccessDialog && access.isShowing());
        EditText password = (EditText) access.findViewById(R.id.passwordField);

        // A wrong password empties the field and starts no activity.
        password.setText("letmein");
        access.findViewById(R.id.submitButton).performClick();
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        password.setText("<ADMIN_PASSWORD>");
        access.findViewById(R.id.submitButton).performClick();
        // The accepted password starts the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
