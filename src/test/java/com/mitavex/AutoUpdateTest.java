/*
 * Runs AutoUpdate against a local HTTPS update server that serves files from a temporary folder.
 * The server and folder are created once per class, and before each test both update hosts point
 * at that server. After each test the AutoUpdate singleton is cleared, so the next initUpdater
 * call builds a new one. The tests cover a check started by the scheduled alarm, a file whose MD5
 * no longer matches, a lower version number, and a first host that refuses connections. The
 * update_file preference and the file under the app's files folder show what was recorded.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.mitavex.update.AutoUpdate;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.LocalConfiguration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.updateserver.UpdateServer;

/**
 * Job 23: AutoUpdate, built where VHMainActivity builds it once the copy-protection check has
 * passed, checks the update server replacement (stubs/update-server) over HTTPS, downloads a newer
 * version, checks its MD5 and records it.
 */
public class AutoUpdateTest extends AppTestBase {

    /**
     * Static so one server and folder serve every test in the class; stopUpdateServer shuts the
     * server down after the last test.
     */
    private static UpdateServer updates;
    private static File folder;

    @Before
    public void pointAtTheUpdateServer() throws Exception {
        if (updates == null) {
            folder = Files.createTempDirectory("updates").toFile();
            updates = UpdateServer.start(0, folder.toPath());
        }
        // Both hosts get the same server here; the last test overrides this with a first host that
        // nothing listens on.
        LocalConfiguration.setUpdateHosts(updates.baseUrl(), updates.baseUrl());
    }

    @After
    public void dropTheUpdater() {
        // Resets the static singleton so that no AutoUpdate built in this test carries over into
        // the next one.
        ReflectionHelpers.setStaticField(AutoUpdate.class, "instance", null);
    }

    @AfterClass
    public static void stopUpdateServer() {
        updates.stop();
        updates = null;
    }

    private static SharedPreferences recorded() {
        // The preferences the tests read update_file from; a name other than the one the updater
        // writes to would make every recorded check look empty.
        return VHApplication.getContext().getSharedPreferences("com.mitavex.virtualhotel.mautourco_AutoUpdate", Context.MODE_PRIVATE);
    }

    private static File downloaded(String name) {
        return new File(VHApplication.getContext().getFilesDir(), name);
    }

    /** Runs one check, as DeviceInfoDialog's Update button does, and waits for its end. */
    private static void requestUpdate() throws Exception {
        // The one-element array lets the callback lambda set a flag the wait condition can read,
        // since a lambda cannot assign a captured local.
        final boolean[] finished = new boolean[1];
        AutoUpdate.requestUpdate(() -> finished[0] = true);
        waitFor("the update check", () -> finished[0]);
    }

    @Test
    public void theAlarmChecksDownloadsAndRecordsANewerVersionAndTheRootInstallFailsQuietly() throws Exception {
        byte[] apk = "release 51".getBytes("UTF-8");
        // Publishes version 51 under the MAUTOURCO folder. The damaged-download test uses the same
        // call and then overwrites the file.
        updates.publish("MAUTOURCO", 51, "mitavex-51.apk", apk);
        // The downloaded archive reads as this package, signed like the installed one, so the
        // install step goes as far as its root shell.
        PackageManager pm = VHApplication.getContext().getPackageManager();
        Signature signature = new Signature(new byte[] {1, 2, 3});
        // The installed package and the downloaded archive get the same signature, so a signature
        // comparison between them matches.
        shadowOf(pm).getInternalMutablePackageInfo(VHApplication.getContext().getPackageName()).signatures = new Signature[] {signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = VHApplication.getContext().getPackageName();
        archive.signatures = new Signature[] {signature};
        // Registered at the path the download will be written to, so the archive lookup finds it
        // there once the file exists.
        shadowOf(pm).setPackageArchiveInfo(downloaded("mitavex-51.apk").getAbsolutePath(), archive);

        VHApplication.getInstance().initUpdater();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) VHApplication.getContext().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Firing the scheduled alarm starts the check as the schedule would, without advancing the
        // clock to its time.
        alarms.fireAlarm(alarm);

        // Also waiting for the wake lock's release makes sure the whole run has ended before the
        // log is read, including the install attempt.
        waitFor("the update to be recorded", () -> recorded().contains("update_file")
                && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("mitavex-51.apk", recorded().getString("update_file", null));
        assertEquals(new String(apk, "UTF-8"), new String(Files.readAllBytes(downloaded("mitavex-51.apk").toPath()), "UTF-8"));
        // The install attempt must have reached its root shell step and logged this marker,
        // without failing the check.
        assertTrue(ShadowLog.getLogsForTag("AutoUpdate").stream().anyMatch(log -> log.msg.contains("su.567982")));
    }

    @Test
    public void aDamagedDownloadOrAnOlderVersionIsNotRecorded() throws Exception {
        VHApplication.getInstance().initUpdater();

        // The file on the server no longer has the MD5 its last_update.json gives.
        updates.publish("MAUTOURCO", 52, "mitavex-52.apk", "release 52".getBytes("UTF-8"));
        // The file is overwritten after publishing, so the listed MD5 still describes the original
        // bytes. The file is downloaded but must not be recorded.
        Files.write(new File(folder, "MAUTOURCO/mitavex-52.apk").toPath(), "damaged".getBytes("UTF-8"));
        requestUpdate();
        assertTrue(downloaded("mitavex-52.apk").exists());
        assertFalse(recorded().contains("update_file"));

        // A lower version number must be refused before any download, so no file is written for
        // it.
        updates.publish("MAUTOURCO", 49, "mitavex-49.apk", "release 49".getBytes("UTF-8"));
        requestUpdate();
        assertFalse(downloaded("mitavex-49.apk").exists());
        assertFalse(recorded().contains("update_file"));
    }

    @Test
    public void theSecondServerIsTriedWhenTheFirstIsDown() throws Exception {
        int closedPort;
        // The socket is bound to port 0 and closed at once, which gives a port with nothing
        // listening; connections to the first host are then refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LocalConfiguration.setUpdateHosts("https://127.0.0.1:" + closedPort + "/app-updates", updates.baseUrl());
        updates.publish("MAUTOURCO", 53, "mitavex-53.apk", "release 53".getBytes("UTF-8"));
        VHApplication.getInstance().initUpdater();

        requestUpdate();
        // A recorded file proves the check moved on to the second host after the first one failed.
        assertEquals("mitavex-53.apk", recorded().getString("update_file", null));
    }
}
