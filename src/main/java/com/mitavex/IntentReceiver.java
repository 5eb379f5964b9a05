package com.mitavex;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.mitavex.vhactivity.MessageActivity;
import com.mitavex.vhactivity.MessagePhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHService;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import java.util.List;

/**
 * Receives incoming intents
 */
public class IntentReceiver extends BaseIntentReceiver {

    private static String[] ACTIVITY_ACTIONS = new String [] {
                "deep_link_action",
                "open_external_url_action",
                "landing_page_action"
    };

    /**
     * Boot and package-replaced broadcasts re-initialise Urban Airship. All other intents go to
     * the base receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        VHService.log("IntentReceiver received "+intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            VHService.log("boot completed");
            // On boot, the base class never sees the intent.
            UAAutopilot.initUrbanAirship();
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                    || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            ApplicationInfo app = context.getApplicationInfo();
            // Only a replacement of this app's own package (the intent's package, or this app's for
            // MY_PACKAGE_REPLACED), compared against the bundleIdentifier resource, is consumed here.
            // Any other package-replaced intent is passed to the base class.
            String replaced = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : app.packageName;
            if (replaced != null && replaced.equals(context.getString(R.string.bundleIdentifier))) {
                UAAutopilot.initUrbanAirship();
                return;
            }
            super.onReceive(context, intent);
        }else {
            super.onReceive(context, intent);
        }

    }

    /**
     * Called when a channel is registered with Urban Airship.
     *
     * @param context The application context.
     * @param channelId the channel ID.
     */
    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        // The new channel ID is handed to VHService for registration.
        VHService.getInstance().registerAPID(channelId);
        VHService.log("UrbanAirship: Channel registration updated. Channel Id:" + channelId +
                "."
        );
    }

    /**
     * Called when a channel registration fails.
     *
     * @param context The application context.
     */
    @Override
    protected void onChannelRegistrationFailed(Context context) {
        VHService.logE("UrbanAirship: Channel registration failed.",null);
    }

    /**
     * Called when a push notification is received.
     *
     * @param context The application context.
     * @param message The push message
     * @param notificationId The notification id.
     */
    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId) {
        VHService.log("UrbanAirship: Received push notification. Alert: " + message.getAlert() +
                ". Notification ID: " + notificationId);

        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(VHApplication.getInstance().getApplicationContext());

          // The notification is cancelled only when the app is in the foreground and the Airship
          // config is in production. In development builds it stays visible.
          if (isAppInForeground(VHApplication.getInstance().getApplicationContext()) && options.inProduction ) {
            NotificationManager notificationManager = (NotificationManager) VHApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);

            VHService.log("UrbanAirship: Notification dismissed because app is in foreground. Notification ID: " + notificationId);
        }
    }

    /**
     * Called when a background push notification is received.
     *
     * @param context The application context.
     * @param message The push message
     */
    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message) {
        VHService.log("UrbanAirship: Received background push message: " + message);
    }

    /**
     * Called when a push notification was clicked.
     *
     * @param context The application context.
     * @param message The push message
     * @param notificationId The notification id.
     */
    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
        VHService.log("UrbanAirship: User clicked notification. Alert: " + message.getAlert());

        Intent launch;

        // Tablets and phones open different message screens.
        if (VHService.isTablet(context)) {
            launch = new Intent(context, MessageActivity.class);
        } else {
            launch =  new Intent(context, MessagePhoneActivity.class);
        }

        // Running activities are finished first, so the message screen starts alone.
        VHIntentService.finishAllRunningActivity();

        // Required because the context here is not an Activity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Passed as "Id". It is null when the push has no notification_id.
        launch.putExtra("Id", message.getPushBundle().getString("notification_id"));
        context.startActivity(launch);

        //return true if this should override the default action
        return true;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
        VHService.log("UrbanAirship: User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());
        // Returning false leaves action-button handling to the base receiver.
        return false;
    }

    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
        VHService.log("UrbanAirship: Notification dismissed. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
    }

    /**
     * Looks only at the top activity of the most recent task, comparing package names
     * case-insensitively. An empty task list counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);
        return task.isEmpty() ? false : task.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
    }
}
