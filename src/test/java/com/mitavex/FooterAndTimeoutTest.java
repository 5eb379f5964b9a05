package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.mitavex.vhactivity.BrowserActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.MessagePhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;
import com.mitavex.vhtest.VHTestActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 20 and 21: the footer's notification slider, and the idle timeout back to the Menu. */
public class FooterAndTimeoutTest extends MenuTestBase {

    /** Lets the given time pass on the screen's clock, a second at a time (the service is polled every 30 s). */
    private static void idleFor(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void aNewUnreadMessageShowsInTheFooterAndATapOpensIt() throws Exception {
        MenuActivity menu = openMenu();
        waitFor("the unread count", () -> text(menu, R.id.txt_bottom).length() > 0);
        assertEquals("You have 1 unread message(s)", text(menu, R.id.txt_bottom));
        // A poll while the service updates fetches nothing, and leaves the next polls to fetch.
        VHService.getInstance().isUpdating = true;
        idleFor(30);
        VHService.getInstance().isUpdating = false;

        // Logged in, the guest has a newer message on the service; the Menu reloads for the guest.
        VHService.getInstance().loginWithLastName("Smith", "4821", new Block() {
            public void successBlock(Object user) {
            }

            public void failureBlock(Object error) {
            }
        });
        MenuActivity guest = start(MenuActivity.class, nextStarted(MenuActivity.class));
        idleFor(30);
        waitFor("the new message", () -> text(guest, R.id.txt_bottom).startsWith("Dear Mr Smith"));
        assertEquals("Your spa visit", text(guest, R.id.txt_top));

        guest.findViewById(R.id.footer).performClick();
        assertEquals("m2", nextStarted(MessagePhoneActivity.class).getStringExtra("Id"));
    }

    @Test
    public void aScreenJoiningAfterPollingStoppedLeavesTheOthersRegistered() throws Exception {
        // Two screens shown at once (split screen): the second resumes after the polling stopped.
        MenuActivity menu = openMenu();
        VHSubscriptionService.getInstance().stopService();
        start(VHTestActivity.class, null);
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(VHSubscriptionService.getInstance(), "observers").containsKey(menu));
    }

    @Test
    public void aScreenLeftIdleForTheUsersTimeoutReturnsToTheMenu() throws Exception {
        tapTile(openMenu(), "Our Website");
        BrowserActivity browser = start(BrowserActivity.class, nextStarted(BrowserActivity.class));
        VHService service = VHService.getInstance();
        long timeout = service.getCurrentUser().menuTimeOutInSeconds * 1000;
        assertEquals(120000, timeout);

        // The idle time is read off the wall clock, so the last touch is moved back instead.
        // Untouched for longer than the timeout, then touched: the screen stays.
        service.lastTouchedTime -= timeout;
        browser.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(32);
        assertFalse(browser.isFinishing());

        service.lastTouchedTime -= timeout;
        idleFor(32);
        // The Menu is started from the screen in front, not from the one that first made the timer.
        assertEquals("BrowserActivity", nextStarted(MenuActivity.class).getStringExtra("activityName"));
        assertTrue(browser.isFinishing());
    }

    private static VHNotification unread(String id, long date) {
        VHNotification notification = new VHNotification();
        notification.id = id;
        notification.shortText = id;
        notification.descText = "About " + id;
        notification.dateLastUpdated = new Date(date);
        return notification;
    }

    @Test
    public void afterTheFooterIsClosedWithMoreWaitingALaterNotificationShows() throws Exception {
        MenuActivity menu = openMenu();
        waitFor("the unread count", () -> text(menu, R.id.txt_bottom).length() > 0);
        idleFor(6);

        long now = System.currentTimeMillis();
        menu.notificationsDidChange(new ArrayList<>(Arrays.asList(unread("First", now + 2000), unread("Second", now + 1000))));
        assertEquals("First", text(menu, R.id.txt_top));
        menu.findViewById(R.id.btn_close).performClick();
        idleFor(7);

        menu.notificationsDidChange(new ArrayList<>(Arrays.asList(unread("Third", now + 3000))));
        assertEquals("Third", text(menu, R.id.txt_top));
    }
}
