/*
 * Robolectric tests of push notifications through the Urban Airship library. Picking a site and
 * continuing from the welcome screen must start the library with the site's push key and get its
 * channel to the test server. A push broadcast must then post a notification in the theme's accent
 * colour, and tapping it must open that message. The second test starts from a boot broadcast with
 * the key already stored, and checks that pushes post only while the key and secret stay stored.
 * Static library and service state is reset before each test, because both tests run in the same
 * JVM.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.MessagePhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHSecurityService;
import com.mitavex.vhservice.VHService;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Job 22: push through the Urban Airship stand-in. The user settings' push key and secret make the
 * Airship take off; its channel reaches the service; a push shows a notification that opens the
 * message screen.
 */
public class PushTest extends AppTestBase {

    /**
     * Runs before each test. Without it, the waits on UAirship.isFlying() and on the channel could
     * pass at once on state a previous test left behind.
     */
    @Before
    public void notTakenOff() {
        // Earlier tests of this run may have taken off with the same key.
        VHService.productionAppKey = null;
        VHService.productionAppSecret = null;
        // Writes the library's private static flag through reflection, so the library counts as
        // not started and the test can watch it start again.
        ReflectionHelpers.setStaticField(UAirship.class, "flying", false);
        UAirship.shared().getPushManager().setPushEnabled(false);
        UAirship.shared().getPushManager().setNotificationFactory(null);
    }

    /**
     * Fakes an incoming push by broadcasting the C2DM receive action to this package only, with
     * the alert text and a notification_id extra. The first test later reads that id back as the
     * "Id" extra of the intent the notification opens.
     */
    private static void push(String alert, String notificationId) {
        VHApplication.getContext().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(VHApplication.getContext().getPackageName())
                .putExtra("com.urbanairship.push.ALERT", alert).putExtra("notification_id", notificationId));
    }

    /**
     * Reads every notification posted so far from Robolectric's shadow of the NotificationManager.
     * The tests judge a push only by this count and by the first entry.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) VHApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theUsersPushKeyTakesOffRegistersTheChannelAndAnOpenedPushOpensItsMessage() throws Exception {
        // Continuing from the welcome screen with a chosen site is what starts the library here,
        // so the menu has to open before the channel can be awaited.
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        nextStarted(MenuActivity.class);
        String device = new VHSecurityService().deviceID();
        // Registration is asynchronous, so the test polls the server for a channel stored under
        // this device's id instead of asserting at once.
        waitFor("the channel to reach the service", () -> server.pushChannel(device) != null);
        assertEquals("sunset-palms-push-key", UAirship.shared().getAirshipConfigOptions().getAppKey());
        // The secret is read from the "UrbanAirship" preferences file in private mode (0), under
        // the same key that the boot test seeds and then clears.
        assertEquals("sunset-palms-push-secret", VHApplication.getContext().getSharedPreferences("UrbanAirship", 0).getString("productionAppSecret", null));

        push("A message from the front desk", "m1");
        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        // The notification's colour must equal the current theme's primary accent, so the hotel's
        // settings must already be loaded when the push arrives.
        assertEquals(VHService.getInstance().hotelDefinition.currentTheme.primaryAccentColor, notification.color);

        // Sends the notification's PendingIntent, just as the system does when the user taps the
        // notification.
        notification.contentIntent.send();
        Intent open = nextStarted(MessagePhoneActivity.class);
        assertEquals("m1", open.getStringExtra("Id"));
        MessagePhoneActivity messages = start(MessagePhoneActivity.class, open);
        // Reads the activity's private isDetailsModeActive flag; it becomes true once the screen
        // has opened the message named by the "Id" extra.
        waitFor("the message's details", () -> ReflectionHelpers.<Boolean>getField(messages, "isDetailsModeActive"));
    }

    @Test
    public void bootTakesOffWithTheStoredKeyAndPushesPassOnlyWhileAKeyIsStored() throws Exception {
        // A fresh process after a reboot: a site chosen before, the user's push key stored. The
        // first fetch of the hotel's settings fails (here the address gives no file), a later one loads.
        LocalConfiguration.setDefinitionURL(server.baseUrl() + "hotel/missing.json");
        VHApplication.getContext().getSharedPreferences("UrbanAirship", 0).edit()
                .putString("productionAppKey", "sunset-palms-push-key").putString("productionAppSecret", "sunset-palms-push-secret").commit();

        VHApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both conditions are needed together: the library must be started from the stored
        // preferences, and the failed fetch must have happened before the good URL is set.
        waitFor("take-off and a failed fetch", () -> UAirship.isFlying() && VHService.getInstance().shouldRestartActivity);
        // Only after the URL points to a real file can a later fetch load. The wait also needs
        // isUpdating to be false, so that the definition is complete before the push.
        LocalConfiguration.setDefinitionURL(server.baseUrl() + "hotel/definition.json");
        waitFor("the hotel's settings", () -> UAirship.isFlying()
                && VHService.getInstance().hotelDefinition != null && !VHService.getInstance().isUpdating);
        assertEquals("sunset-palms-push-key", UAirship.shared().getAirshipConfigOptions().getAppKey());

        push("Checkout is at noon", "m1");
        waitFor("the notification", () -> notifications().size() == 1);
        // The accent colour shows that the theme loaded after the boot is the one applied to
        // pushes.
        assertEquals(VHService.getInstance().hotelDefinition.currentTheme.primaryAccentColor, notifications().get(0).color);

        // Without a stored key and secret, MyGCMPushReceiver drops the push.
        VHApplication.getContext().getSharedPreferences("UrbanAirship", 0).edit().clear().commit();
        push("Late checkout granted", "m1");
        // A missing notification cannot be polled for, so the test waits a fixed 500 ms for the
        // broadcast to be handled and then checks the count.
        settle(500);
        // Still one: the push sent after the preferences were cleared posted nothing.
        assertEquals(1, notifications().size());
    }
}
