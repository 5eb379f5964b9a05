/*
 * Schedules a repeating wake-up alarm that broadcasts to this receiver, and handles each broadcast
 * by taking a partial CPU wake lock before calling AutoUpdate.requestUpdate. The lock is kept in a
 * static field, so it stays held after onReceive returns until cpuWakeUpRelease is called.
 * Registering and unregistering both build the same broadcast PendingIntent, so the alarm that
 * unregisterWakeUpAlarm cancels is the one that registerWakeUpAlarm set.
 */
package com.mitavex.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class WakeUpReceiver extends BroadcastReceiver {

    // Wake lock taken by cpuWakeUpLock, released by cpuWakeUpRelease
    private static PowerManager.WakeLock wakeLock;

    // Register alarm receiver
    static void registerWakeUpAlarm(Context context) {
        // Retrieve a PendingIntent that will perform a broadcast
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, WakeUpReceiver.class);
        // Request code 0 and an explicit intent to this receiver; unregisterWakeUpAlarm builds the
        // same pair so the two match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        long timeInterval = AutoUpdate.getUpdateInterval();
        AutoUpdate.log(String.format("Time interval set to: %tT", timeInterval));

        // The first alarm fires one minute from now, then repeats every interval from AutoUpdate,
        // waking the device because the type is RTC_WAKEUP.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AutoUpdate.MINUTE, timeInterval, pendingIntent);
    }

    /**
     * Unregister alarm receiver
     */
    static void unregisterWakeUpAlarm(Context context) {
        Intent intent = new Intent(context, WakeUpReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm whose PendingIntent matches the one built in registerWakeUpAlarm.
        alarmManager.cancel(pendingIntent);
    }

    static void cpuWakeUpLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        // Kept statically so that cpuWakeUpRelease, called later, can release this same lock.
        wakeLock = wl;
        AutoUpdate.log("CPU wake up locked");
    }

    //释放CPU
    static void cpuWakeUpRelease(Context context) {
        if (context == null) {
            AutoUpdate.logE("cpuWakeUpRelease(Context context)   =>   Error [context==null]");
            return;
        }
        PowerManager.WakeLock mWakeLock = wakeLock;
        // The isHeld check means a second release call, or one after the lock was already freed,
        // does nothing.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        wakeLock = null;
        AutoUpdate.log("CPU wake up released");
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Locks the CPU first so it stays awake while the update check runs after the alarm
        // broadcast.
        cpuWakeUpLock(context);
        // Check for the latest update available
        AutoUpdate.requestUpdate();
    }
}
