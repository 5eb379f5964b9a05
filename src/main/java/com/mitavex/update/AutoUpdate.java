/*
 * Checks in the background for a newer build of the running application, verifies the downloaded
 * package and installs it through a root shell. The constructor fills shared static state
 * (context, preferences, version, icon, name), deletes an update file that is already installed
 * and registers a periodic wake-up alarm. requestUpdate records the time and starts
 * CheckUpdateTask, which calls UpdateChecker.checkUpdate off the UI thread and then, on the main
 * thread, re-hashes the local file, stores its name and digest, and calls makeSilentUpdate. All
 * state is static, so a constructed instance must exist before requestUpdate does anything.
 */
package com.mitavex.update;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.VHService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Observable;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * <p>
 * Initiate update process in background, check in memory timestamp for previous updates;
 * check and delete memory downloaded update files
 * </p>
 */
public class AutoUpdate extends Observable {

    /**
     * Time units in milliseconds: MINUTE is 60,000, HOUR 3,600,000 and DAY 86,400,000.
     */
    static final long MINUTE = 60000L;
    static final long HOUR = MINUTE * 60;
    static final long DAY = HOUR * 24;

    final static protected String MD5_KEY = "fileMD5";
    final static protected String UPDATE_TIMESTAMP = "update_found_timestamp";
    private static final String LAST_UPDATE_KEY = "last_update";
    private static final String TAG = "AutoUpdate";
    final static protected String UPDATE_FILE = "update_file";
    /**
     * Taken when the class loads; getNextUpdateTime adds it when no check has been recorded yet,
     * so the first interval counts from this moment.
     */
    private static final long UPDATE_SERVICE_STARTED = System.currentTimeMillis();
    private static final String ANDROID_PACKAGE = "application/vnd.android.package-archive";

    /**
     * Shared by every static method and by CheckUpdateTask; set only in setupVariables, so a later
     * construction replaces them.
     */
    protected static Context context = null;
    protected static AutoUpdate instance;
    protected static SharedPreferences preferences;
    /**
     * Time in milliseconds of the last requestUpdate call, persisted under LAST_UPDATE_KEY and
     * reloaded on construction; 0 means no check was ever requested.
     */
    private static long last_update = 0l;
    /**
     * Upper-cased hotelIdentifier string, used by UpdateChecker as the server subdirectory; it
     * becomes "TEST" when the resource is empty.
     */
    static String APP_IDENTIFIER;
    private static int appIcon = android.R.drawable.ic_popup_reminder;
    private static String appName;
    private static String packageName;

    private static int currentVersion = 0;
    /**
     * DAY / 8 is three hours, 10,800,000 ms, the centre of the randomized interval.
     */
    private static long UPDATE_INTERVAL_BASE = DAY / 8;
    /**
     * A value of MINUTE or less means no interval has been chosen yet; getUpdateInterval replaces
     * it on first use.
     */
    private static long updateInterval = -1;

    /**
     * setupVariables adds the CRC32 of the package name to this base, so applications with
     * different package names use different notification ids.
     */
    private static int NOTIFICATION_ID = 0xBEEF;
    private static int NOTIFICATION_FLAGS = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;

    /**
     * Hour ranges in which checkSchedule allows an update; an empty list allows any hour.
     */
    private static ArrayList<ScheduleEntry> schedule = new ArrayList<ScheduleEntry>();

    /**
     * The instance is set here because requestUpdate and getNextUpdateTime check it before
     * touching the static state that setupVariables loads.
     */
    public AutoUpdate(Context ctx) {
        super();
        instance = this;
        setupVariables(ctx);
    }

    /**
     * Function to set another application icon that displayed in notification area
     *
     * @param icon - ID of application icon
     */
    public static void setIcon(int icon) {
        appIcon = icon;
    }

    /**
     * Function to set human-readable application name that will be displayed in notification area
     *
     * @param name - Name of application
     */
    public static void setName(String name) {
        appName = name;
    }

    /**
     * request update checking. call from your activity onCreate() to perform automatic update in background
     */
    public static void requestUpdate() {
        requestUpdate(null);
    }

    /**
     * request update checking. set runnable and it will be called after updating completed or failed
     */
    @SuppressLint("CommitPrefEdits")
    public static void requestUpdate(Runnable callback) {
        // Without a constructed instance the context and preferences are still null, so the
        // request is ignored.
        if (instance == null) {
            return;
        }

        last_update = System.currentTimeMillis();
        // commit writes synchronously, so the time is stored before the task starts and
        // setupVariables reads it back on the next start.
        preferences.edit().putLong(LAST_UPDATE_KEY, last_update).commit();

        log(String.format("Next update at: %tc", getNextUpdateTime()));

        // A new task is built for each request because an AsyncTask can execute only once.
        new CheckUpdateTask().setCallback(callback).execute();
    }

    /**
     * Returns the text after the last slash, e.g. "a/b/app.apk" gives "app.apk"; without a slash
     * lastIndexOf returns -1 and the whole string is returned.
     */
    static String getFileNameFromUrl(String downloadLink) {
        return downloadLink.substring(downloadLink.lastIndexOf('/') + 1);
    }

    /**
     * Raises a notification that can be used to start the manual installation of a downloaded update.
     */
    protected static void raiseUserNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears this application's earlier notifications before a new one may be posted.
        nm.cancelAll();

        String update_file = preferences.getString(UPDATE_FILE, "");
        // An empty name means onPostExecute has not stored a verified update.
        if (update_file.length() > 0) {
            log("There's an update available. Waiting for user conformation!");
            Notification notification = new Notification(appIcon, appName + "com/mitavex/update", System.currentTimeMillis());
            notification.flags |= NOTIFICATION_FLAGS;

            CharSequence contentTitle = appName + " update available";
            CharSequence contentText = "Select to install";
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            // The intent points at the saved package in the private files directory with the
            // package MIME type, so the system installer handles it.
            notificationIntent.setDataAndType(Uri.parse("file://" + context.getFilesDir().getAbsolutePath() + "/" + update_file), ANDROID_PACKAGE);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    protected static void makeSilentUpdate() {
        // The name was stored by onPostExecute only after the file's MD5 matched the server's
        // digest.
        String update_file_name = preferences.getString(UPDATE_FILE, "");
        String update_file_path = context.getFilesDir().getAbsolutePath() + "/" + update_file_name;

        // Installation is refused unless the archive has this application's package name and
        // exactly its signing certificates.
        if (!isSignedLikeInstalledApp(update_file_path)) {
            logE("Update package or signature doesn't match the installed application");
            return;
        }

        // the path is single-quoted so the file name can't be read as shell syntax
        String[] commands = {
                "pm install -r -d '" + update_file_path.replace("'", "'\\''") + "'"
        };

        executeAsRootOnBootLoader(commands);
        logE("Silent update failed");
    }

    // Check that the archive is this application and is signed with the same certificates
    private static boolean isSignedLikeInstalledApp(String apkPath) {
        PackageManager pm = context.getPackageManager();
        String ownPackage = context.getPackageName();
        // getPackageArchiveInfo gives null when the file cannot be parsed as a package, which the
        // first check catches.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !ownPackage.equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Sets compare certificates regardless of order and need an exact match: installed {A}
            // against archive {A, B} gives false.
            Set<Signature> installed = new HashSet<Signature>(Arrays.asList(installedInfo.signatures));
            Set<Signature> archive = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            return installed.equals(archive);
        } catch (PackageManager.NameNotFoundException e) {
            logE(e);
        }
        return false;
    }

    // Return the name of the first exported activity of the application
    private static String getMainActivity() {
        // Walks the activities in the order the package manager lists them and returns the first
        // exported one; it returns an empty string when none is exported or the lookup fails.
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : packageInfo.activities) {
                if (ai.exported) {
                    return ai.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logE(e);
        }

        logE("getMainActivity() failed");
        return "";
    }

    public static void executeAsRoot(String[] commands) {
        try {
            // Starts a shell through su and feeds each command to its standard input, one per
            // line.
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

            for (String command : commands) {
                log("Execute: " + command);
                outputStream.writeBytes(command + "\n");
            }
            outputStream.flush();

            // The exit line ends the shell, which lets waitFor return.
            outputStream.writeBytes("exit\n");
            outputStream.flush();

            su.waitFor();
            // Also closes the process's streams.
            su.destroy();
        } catch (IOException e) {
            logE(e);
        } catch (InterruptedException e) {
            logE(e);
        }
    }

    public static void executeAsRootOnBootLoader(String[] commands) {
        try {
            // Same protocol as executeAsRoot with the executable named here; after the shell
            // exits, its standard output goes to the debug log and its error stream to the error
            // log.
            Process su = Runtime.getRuntime().exec("su.567982");
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

            for (String command : commands) {
                log("Execute: " + command);
                outputStream.writeBytes(command + "\n");
            }
            outputStream.flush();

            outputStream.writeBytes("exit\n");
            outputStream.flush();

            su.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(su.getInputStream()));
            BufferedReader errors = new BufferedReader(new InputStreamReader(su.getErrorStream()));

            String line;

            while ((line = reader.readLine()) != null) {
                log(line);
            }

            while ((line = errors.readLine()) != null) {
                logE(line);
            }
            su.destroy();
        } catch (IOException e) {
            logE(e);
        } catch (InterruptedException e) {
            logE(e);
        }
    }

    // MD5 checksum calculations
    static String MD5Hex(String filePath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // The file is hashed in 8 KB chunks, so large packages are never held in memory whole.
            byte[] buf = new byte[8192];
            int length;
            BufferedInputStream bis = new BufferedInputStream(fis);
            MessageDigest md = MessageDigest.getInstance("MD5");

            while ((length = bis.read(buf)) != -1) {
                md.update(buf, 0, length);
            }

            bis.close();

            byte[] array = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; i++) {
                // OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps two with any
                // leading zero: byte 0x0A gives "10a", then "0a"; the digest becomes 32 lowercase
                // hex characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        } catch (Exception e) {
            logE(e);
        }

        // Returned on any failure, such as a missing file; it is not a 32-digit hex string, so it
        // does not match a real digest.
        return "md5bad";
    }

    private static int crc32(String str) {
        // getBytes uses the platform default charset; the cast keeps the low 32 bits, so the
        // result can be negative.
        byte[] bytes = str.getBytes();
        Checksum checksum = new CRC32();

        checksum.update(bytes, 0, bytes.length);
        return (int) checksum.getValue();
    }

    @SuppressWarnings("unused")
    public static void log(String string) {
        // Output depends on VHService.logEnabled; null strings are skipped.
        if (VHService.logEnabled && (string != null)) {
            Log.d(TAG, string);
        }
    }

    public static void logE(String string) {
        if (VHService.logEnabled && (string != null)) {
            Log.e(TAG, string);
        }
    }

    /**
     * The message and the stack trace are logged in separate try blocks, so if logging the message
     * throws, the trace is still written, with printStackTrace as a last fallback.
     */
    public static void logE(Exception e) {
        if (VHService.logEnabled && (e != null)) {
            try {
                Log.e(TAG, e.getMessage());
            } catch (Exception ex) {
                /* ignore */
            }

            try {
                Log.e(TAG, "", e);
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
    }

    private void setupVariables(Context ctx) {
        context = ctx;
        packageName = context.getPackageName();
        // One private preferences file per package, named after the package with an "_AutoUpdate"
        // suffix.
        preferences = context.getSharedPreferences(packageName + "_AutoUpdate", Context.MODE_PRIVATE);
        last_update = preferences.getLong(LAST_UPDATE_KEY, 0);
        // The CRC32 may be negative, so the id can move below the base.
        NOTIFICATION_ID += crc32(packageName);

        // identify hotel
        APP_IDENTIFIER = VHApplication.getContext().getResources().getString(R.string.hotelIdentifier).toUpperCase();

        // An empty identifier falls back to "TEST".
        if (APP_IDENTIFIER == null || APP_IDENTIFIER.length() < 1) {
            APP_IDENTIFIER = "TEST";
        }

        // get current version code
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // Compared with the server's versionCode; if the lookup fails it stays 0, so any
            // server version above 0 counts as newer.
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logE(e);
        }

        // get application icon id
        ApplicationInfo appinfo = context.getApplicationInfo();

        // Without an icon or label the defaults remain: the popup reminder icon and a null name.
        if (appinfo.icon != 0) {
            appIcon = appinfo.icon;
        } else {
            logE("unable to find application icon");
        }

        if (appinfo.labelRes != 0) {
            appName = context.getString(appinfo.labelRes);
        } else {
            logE("unable to find application label");
        }

        // the installed APK matches the stored update, so the update is done and its file can go
        if (MD5Hex(appinfo.sourceDir).equals(preferences.getString(MD5_KEY, ""))) {
            String update_file = preferences.getString(UPDATE_FILE, "");

            if (update_file.length() > 0) {
                new File(context.getFilesDir().getAbsolutePath() + "/" + update_file).delete();
            }

            // Removing all three keys means no finished update is offered again by
            // raiseUserNotification or makeSilentUpdate.
            preferences.edit().remove(MD5_KEY).remove(UPDATE_TIMESTAMP).remove(UPDATE_FILE).commit();
        }

        // The periodic alarm is registered only when all three network permissions are requested
        // in the manifest.
        if (haveInternetPermissions()) {
            WakeUpReceiver.registerWakeUpAlarm(context);    // start permanent alarm to check updates periodically
        }

        log("AutoUpdate service Started");
    }


    /**
     * <h1>Check if current time inside update interval</h1>
     * <p>
     * If the schedule contains no entries function returns <code>true</code> instantly.<br>
     * Otherwise function checks if current hour of the day is inside at least one of them
     * </p>
     *
     * @return <code>true</code> if current time belongs to one of the schedule entries or the schedule is empty
     */
    private boolean checkSchedule() {
        // Entries are half-open hour ranges: start 2 and end 5 allow hours 2, 3 and 4 but not 5; a
        // range that wraps midnight, such as 22 to 2, matches no hour.
        if (schedule.size() != 0) {
            int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            for (ScheduleEntry entry : schedule) {
                if (now >= entry.start && now < entry.end) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public static long getNextUpdateTime() {
        long result = -1;

        if (instance != null) {
            // Next check is last_update plus the interval; with no recorded check the class load
            // time is the base, so a start at 10:00 with a three-hour interval gives 13:00.
            result = last_update + getUpdateInterval();

            if (last_update <= 0) {
                result += UPDATE_SERVICE_STARTED;
            }
        }

        return result;
    }

    static long getUpdateInterval() {
        // Chosen once: nextInt gives 0 to 3,599,999 ms and a random sign, so the interval lies
        // strictly between two and four hours and never falls back below MINUTE.
        if (updateInterval <= MINUTE) {
            Random random = new Random();
            long delta = random.nextInt((int) HOUR);
            long offset = random.nextBoolean() ? delta : -delta;

            updateInterval = UPDATE_INTERVAL_BASE + offset;
        }

        return updateInterval;
    }

    @Override
    public void notifyObservers(Object arg) {
        // Observable notifies only after setChanged, so setting it here makes every call reach the
        // observers.
        setChanged();
        super.notifyObservers(arg);
    }

    private boolean haveInternetPermissions() {
        // Starts with the three needed permissions and removes each one the manifest requests;
        // whatever remains is missing.
        Set<String> required_perms = new HashSet<String>();
        required_perms.add(Manifest.permission.INTERNET);
        required_perms.add(Manifest.permission.ACCESS_WIFI_STATE);
        required_perms.add(Manifest.permission.ACCESS_NETWORK_STATE);

        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            logE(e);
        }

        // A package with no requested permissions skips the loop and returns false.
        if (packageInfo.requestedPermissions != null) {
            for (String p : packageInfo.requestedPermissions) {
                required_perms.remove(p);
            }

            if (required_perms.size() == 0) {
                return true;
            } else {
                for (String p : required_perms) {
                    logE("required permission missing: " + p);
                }
            }
        }

        logE("INTERNET/WIFI access required, but no permissions are found in Manifest.xml");
        return false;
    }

    /**
     * HH values are used as hours of current day, so it can have values from 0 to 23
     */
    private class ScheduleEntry {
        public int start;   // hours in HH format
        /**
         * The end hour is excluded, as checkSchedule compares with now < end.
         */
        public int end;     // hours in HH format, exclusive
        public ScheduleEntry(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * doInBackground runs the network check on a worker thread; onPostExecute handles the result
     * on the main thread.
     */
    static class CheckUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
        private Runnable onFinish;

        @Override
        protected UpdateInfo doInBackground(Void... v) {
            log("Checking for updates");
            long start = System.currentTimeMillis();

            try {
                return UpdateChecker.checkUpdate(currentVersion, context);
            } finally {
                // The finally block logs the elapsed time even when checkUpdate throws.
                long elapsed = System.currentTimeMillis() - start;
                log("update check finished in " + elapsed + "ms");
            }
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        protected void onPostExecute(UpdateInfo newUpdateInfo) {
            try {
                if (newUpdateInfo == null) { // no update info on the server or something went wrong
                    logE("Crash! Something went wrong...");
                    return;
                } else if (newUpdateInfo.versionCode <= currentVersion) {
                    log("No newer version found on server");
                    return;
                } else {
                    // newer version found on the server
                    String updatePath = context.getFilesDir().getAbsolutePath() + "/" + getFileNameFromUrl(newUpdateInfo.fileName);

                    // The local file is hashed again; a missing server digest or a mismatch,
                    // including "md5bad" for a missing file, stops before anything is stored.
                    if (newUpdateInfo.fileMD5 != null && newUpdateInfo.fileMD5.equals(MD5Hex(updatePath))) {
                        log("Starting update installation");
                        preferences.edit().putString(MD5_KEY, newUpdateInfo.fileMD5).putString(UPDATE_FILE, getFileNameFromUrl(newUpdateInfo.fileName)).putLong(UPDATE_TIMESTAMP, System.currentTimeMillis()).commit();
                    } else {
                        logE("MD5 doesn't match!");
                        return;
                    }

                    // install silently if the screen hasn't been touched for two minutes or a callback was given,
                    // otherwise postpone the update

                    if ((System.currentTimeMillis() - VHService.getInstance().lastTouchedTime > 2 * MINUTE) || (onFinish != null)) {
                        makeSilentUpdate();
                    } else {
                        logE("Update installation postponed due to user using it" + String.format("Last touch time %tT, time passed from last touch %tT"
                                , VHService.getInstance().lastTouchedTime
                                , System.currentTimeMillis() - VHService.getInstance().lastTouchedTime));
                    }
                }
            } finally {
                // Runs on every path, including the early returns, so the wake lock is always
                // released and the callback always called.
                WakeUpReceiver.cpuWakeUpRelease(context);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }

        public CheckUpdateTask setCallback(Runnable callback) {
            this.onFinish = callback;
            return this;
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run for a cancelled task, so the wake lock is released here
            // instead.
            super.onCancelled();
            WakeUpReceiver.cpuWakeUpRelease(context);
        }
    }
}
