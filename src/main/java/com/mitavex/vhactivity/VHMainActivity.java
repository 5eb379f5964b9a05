/*
 * Gates app startup on a device check read from resources. When the check passes, it forces an
 * English locale, starts the update, crash and update-availability checks, builds the shared
 * typefaces, clears the image cache, hands this activity to the shared service and opens the
 * source selection screen. When the check fails, an alert is shown whose OK button finishes the
 * activity. onResume repeats the check on every resume. It uses securityDialogDisplayed, which
 * onCreate sets before onResume runs, so the alert is not shown twice.
 */
package com.mitavex.vhactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import com.androidquery.util.AQUtility;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHSecurityService;
import com.mitavex.vhservice.VHService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class VHMainActivity extends VHActivity {
    /**
     * Holds the serial read by the most recent makeSecurityCheck call; it stays null when copy
     * protection is disabled in resources.
     */
    private String fwSerial = null;

    /**
     * Set only on the failing branch of onCreate so the onResume that immediately follows does not
     * stack a second identical alert; the boxed Boolean is unboxed by the == comparison in
     * onResume.
     */
    Boolean securityDialogDisplayed = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        VHService.log("VHMainActivity::onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		actionBarHelper.hide();

		//do security check
        if (makeSecurityCheck()) {
            // Replaces both the JVM default locale and the base context's resource configuration,
            // so later string and resource lookups resolve in English whatever the device language
            // is.
            Locale locale = new Locale("en");
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            VHApplication.getInstance().initUpdater();
            VHApplication.checkForCrashes(this, VHService.getInstance().hockeyAppIdentifier);
            VHApplication.checkForUpdates(this, VHService.getInstance().hockeyAppIdentifier);

            VHFontManager.createTypeFaces(getApplicationContext());

            // Set before setupServiceWithMainActivity runs, so the service sees the flag already
            // raised when it is handed this activity.
            VHService.getInstance().isUpdating = true;
            AQUtility.cleanCacheAsync(this);

            VHService.getInstance().setupServiceWithMainActivity(this);

            //Load Source Selection Activity
            VHIntentService.loadSourceSelectionActivity(this);
        }
        else {
            // Recorded before the dialog is built so onResume, which runs right after onCreate,
            // sees it and skips its own alert.
            securityDialogDisplayed = true;
            new AlertDialog.Builder(this)
                    .setTitle("Error!")
                    .setMessage("Our apologies but this device is not correctly configured. Please notify reception who will resolve the issue for you. Thank you.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VHMainActivity.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
	}

    /**
     * Returns true without reading anything when the copy-protection boolean resource is false;
     * otherwise it reads the firmware serial and compares it with a fixed value, and because
     * equals is called on the literal a null serial simply fails instead of throwing.
     */
    private boolean makeSecurityCheck() {
        boolean valid = true;

        VHService.log("copyprotection=" +getResources().getBoolean(R.bool.isCopyProtectionEnabled));
        if (getResources().getBoolean(R.bool.isCopyProtectionEnabled)) {
            fwSerial = VHSecurityService.fwSerial();
            if (!"23781821398192".equals(fwSerial)) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Starts a process with the given command, writes each entry of the array as a line to its
     * standard input followed by exit, waits for it to end, then copies its standard output and
     * then its standard error line by line into the log; I/O and interrupt errors are logged
     * rather than rethrown.
     */
    private void runCmdCommandToDisableGoogleVoice() {
        String[] gradleCommands = new String[] {
                "sqlite3",
                "/data/data/com.android.providers.settings/databases/settings.db",
        };

        try {
            Process p = Runtime.getRuntime().exec("su.567982");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (String s : gradleCommands) {
                VHService.log("Execute: " + s);
                os.writeBytes(s+"\n");
            }

            os.flush();
            os.writeBytes("exit\n");
            os.flush();

            p.waitFor();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            BufferedReader errorReader = new BufferedReader(
                    new InputStreamReader(p.getErrorStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                VHService.log(line);
            }
            while ((line = errorReader.readLine()) != null) {
                VHService.log(line);
            }
        }
        catch (IOException | InterruptedException e) {
            VHService.logE(e);
        }
    }

    @Override
    public void finish() {
        VHService.log("VHMainActivity::finish()");
        super.finish();
    }

    @Override
    public void onResume() {
        VHService.log("VHMainActivity::onResume()");
        super.onResume();
        // The check runs again on each resume; when it fails and onCreate did not already show the
        // alert, the same finishing alert is shown here.
        if (!makeSecurityCheck() && securityDialogDisplayed == false) {
            new AlertDialog.Builder(this)
                    .setTitle("Error!")
                    .setMessage("Our apologies but this device is not correctly configured. Please notify reception who will resolve the issue for you. Thank you.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VHMainActivity.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

}
