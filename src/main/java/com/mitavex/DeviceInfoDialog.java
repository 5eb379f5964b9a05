/*
 * Shows a dialog with the app version, the Wi-Fi MAC address and SSID, signal strength, battery
 * level, a live clock and the next update check time, plus buttons to close, open the
 * administration dialog or request an update. onCreate builds the views once. onAttachedToWindow
 * registers two broadcast receivers and starts a once-per-second clock runnable, and
 * onDetachedFromWindow stops all three, so the live labels refresh only while the dialog is on
 * screen. Every refresh writes into rootView, so each one relies on onCreate having set it.
 */
package com.mitavex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.update.AutoUpdate;
import com.mitavex.vhactivity.R;
import com.mitavex.vhservice.VHService;

import java.util.List;

public class DeviceInfoDialog extends Dialog implements View.OnClickListener {

    /**
     * Created on the thread that builds the dialog and bound to its looper; the clock runnable is
     * posted to it and removed from it.
     */
    private Handler handler = new Handler();

    private View rootView;

    public DeviceInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Looks up this context's own package, so the title shows this app's versionName
            // followed by its versionCode in parentheses.
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            setTitle(getContext().getResources().getString(R.string.app_name) + " " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");

            WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

            rootView = getLayoutInflater().inflate(R.layout.device_info_dialog, null);
            ((TextView) rootView.findViewById(R.id.macLabel)).setText(("MAC:   " + wifiManager.getConnectionInfo().getMacAddress()));
            ((TextView) rootView.findViewById(R.id.wifiNameLabel)).setText(("Wifi SSID:   " + wifiManager.getConnectionInfo().getSSID()));


            rootView.findViewById(R.id.dismissButton).setOnClickListener(this);
            rootView.findViewById(R.id.settingsButton).setOnClickListener(this);
            rootView.findViewById(R.id.updateButton).setOnClickListener(this);

            // When the isCopyProtectionEnabled resource is false, the settings and update buttons
            // are both hidden and only dismiss remains.
            if (!getContext().getResources().getBoolean(R.bool.isCopyProtectionEnabled)) {
                rootView.findViewById(R.id.settingsButton).setVisibility(View.GONE);
                rootView.findViewById(R.id.updateButton).setVisibility(View.GONE);
            }


            setContentView(rootView);
            setCancelable(true);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * A positive time is printed with %1$tF %1$tT, the year-month-day date and the hh:mm:ss time
     * from the one argument; zero or a negative value hides the label instead.
     */
    private void showNextUpdateTime() {
        long nextUpdateTime = AutoUpdate.getNextUpdateTime();
        if (nextUpdateTime > 0) {
            ((TextView) rootView.findViewById(R.id.updateShedule)).setText(("Next update check:   " + String.format("%1$tF %1$tT", nextUpdateTime)));
        } else {
            rootView.findViewById(R.id.updateShedule).setVisibility(View.GONE);
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with unregistration on detach. ACTION_BATTERY_CHANGED is a
        // sticky broadcast, so the battery label fills in at once rather than waiting for the next
        // change.
        getContext().registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        getContext().registerReceiver(batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        showNextUpdateTime();
        // Starts the clock; each run then reschedules itself.
        handler.post(timeUpdater);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(rssiReceiver);
        getContext().unregisterReceiver(batteryStatusReceiver);
        // Without this removal the runnable would keep rescheduling itself after the dialog has
        // left the window.
        handler.removeCallbacks(timeUpdater);

    }

    private BroadcastReceiver rssiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs only while Wi-Fi is enabled. The scan results are searched for the entry whose
            // BSSID matches the connected one, and only that match triggers a label update.
            WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults;
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                // WiFi is on
                scanResults = wifi.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.BSSID.equals(wifi.getConnectionInfo().getBSSID())) {
                        // The level comes from the connection's RSSI, not from the scan result,
                        // and with 6 levels it falls between 0 and 5.
                        int level = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 6);
                        ((TextView) rootView.findViewById(R.id.wifiSignal)).setText("Wifi Strength:   " + level);
                    }
                }
            }

        }
    };

    private BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Are we charging / charged?
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);


            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // This is a fraction, not a percent: level 45 on scale 100 shows 0.45. When both
            // extras are missing they default to -1, giving 1.0.
            float batteryPct = level / (float) scale;

            // A FULL status also adds the " charging" suffix.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            ((TextView) rootView.findViewById(R.id.batteryLevelLabel)).setText(("Battery level:   " + batteryPct + (isCharging ? " charging" : "")));
        }
    };

    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            ((TextView) rootView.findViewById(R.id.dateLabel)).setText((String.format("Date:   %tc", System.currentTimeMillis())));
            // Clearing pending copies before posting keeps at most one tick queued, so repeated
            // posts do not make the clock run faster.
            handler.removeCallbacks(timeUpdater);
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.dismissButton) {
            dismiss();
        } else if (id == R.id.settingsButton) {
            dismiss();
            // This dialog closes first, and the password dialog then opens in the same context.
            new AdministrationAccessDialog(getContext()).show();
        } else if (id == R.id.updateButton) {
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle("Checking for updates");
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so the progress dialog stays up until the callback dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Whenever the callback runs, it reports that no update was found and refreshes the
            // next-check label from AutoUpdate.
            AutoUpdate.requestUpdate(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "No updates found", Toast.LENGTH_LONG).show();
                    VHService.log("No updates found");
                    showNextUpdateTime();
                }
            });
        }

    }
}
