/*
 * Exercises the phone and tablet messages screens against the test service. Most tests start with
 * openMenu and logInAndOrder, which logs in and posts a room-service order so the guest has a
 * pending order request among their notifications. The phone test walks the list rows, reads a
 * message, shows a multilingual one, checks the order table and cancels the order. The tablet test
 * opens on a given notification and checks the pager's scroll. fetch and block read the service's
 * own view of the notifications to confirm reads and cancels reached it. The other tests cover
 * parsing of incomplete notifications, a definition that fails to load and a notification type the
 * app cannot read.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.MessageActivity;
import com.mitavex.vhactivity.MessagePhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHNotificationRequestStatus;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHNetworkService;
import com.mitavex.vhservice.VHService;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 11: the messages screens, phone and tablet, on the logged-in guest's notifications. */
public class MessagesTest extends FromMenuTestBase {

    /** Orders, reads and cancels change the service: each test starts with a new one. */
    @After
    public void newService() {
        // Clearing the field after stopping it leaves no service from this test for the next one.
        server.stop();
        server = null;
    }

    /** A request without a status and a message without a type read, with empty texts for what they lack. */
    @Test
    public void aRequestWithoutStatusAndAMessageWithoutTypeRead() throws Exception {
        selectSite();
        VHNotification request = new VHNotification();
        // A Type 2 notification with a title but no status.
        request.updateFromJSONObject(new JSONObject("{\"Id\":\"r\",\"Type\":2,\"Date\":\"2026-07-01T10:00:00Z\","
                + "\"Notification\":{\"Title\":[{\"LanguageId\":\"1\",\"Name\":\"Housekeeping\"}]}}"));
        // The status part after the dash is empty, and no request image is chosen (0).
        assertEquals("Housekeeping - ", request.shortText);
        assertEquals(0, request.notificationRequest.imageForNotification());
        VHNotification message = new VHNotification();
        // A Type 1 notification with a subject but no sender. Both its short text and its sender
        // read as empty.
        message.updateFromJSONObject(new JSONObject("{\"Id\":\"m\",\"Type\":1,\"Notification\":{\"Subject\":\"Hello\"}}"));
        assertEquals("", message.shortText);
        assertEquals("", message.notificationMessage.displayFrom());
    }

    @Test
    public void phoneMessages() throws Exception {
        MenuActivity menu = openMenu();
        logInAndOrder();
        VHIntentService.loadActivity(menu, navItem("nav-messages"));
        MessagePhoneActivity messages = start(MessagePhoneActivity.class, nextStarted(MessagePhoneActivity.class));
        waitFor("the messages", () -> ((ListView) messages.findViewById(R.id.msg_list)).getChildCount() > 0);
        ListView list = (ListView) messages.findViewById(R.id.msg_list);
        // Newest first, all unread (bold); each request status shows its icon.
        String[] titles = {"In-room dining order - Pending", "Your spa visit", "Spa booking - Confirmed",
                "Table for two - Declined", "Housekeeping - ", "Pool party on Saturday"};
        // Icons pair with titles by index. Message rows use hotel_profile_messages, and each
        // request row uses its status's icon.
        int[] icons = {R.drawable.icon_request_pending, R.drawable.hotel_profile_messages, R.drawable.icon_request_approved,
                R.drawable.icon_request_denied, R.drawable.icon_request_present, R.drawable.hotel_profile_messages};
        // Exactly six rows: nothing more than the expected titles.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // A null convertView makes the adapter build a fresh row each time, so no recycled
            // row's state leaks between checks.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], text(row.findViewById(R.id.title)));
            // The bold face marks a row as unread.
            assertSame(VHFontManager.aileronBold, ((TextView) row.findViewById(R.id.title)).getTypeface());
            // Robolectric's drawable shadow reports the resource a background was built from,
            // which identifies the icon.
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.im_right_icon).getBackground()).getCreatedFromResId());
        }

        // A text message: shown, and read on the service.
        list.performItemClick(null, 1, 0);
        // Six notifications with one now read leaves 5 unread.
        waitFor("the unread count", () -> text(messages.findViewById(R.id.subtitle)).equals("You have 5 unread message(s)"));
        View page = page(messages);
        assertEquals("Dear Mr Smith, your massage is booked for tomorrow at 10am. The spa menu is attached.", text(page.findViewById(R.id.txt_desc)));
        // Its two attachments: square tiles as tall as their strip, each picture stretched to fill its tile.
        ViewGroup tiles = (ViewGroup) page.findViewById(R.id.media_layout);
        // Waits for both tiles and for the second tile's inner group to have a child, meaning its
        // picture view has been added.
        waitFor("the attachments", () -> tiles.getChildCount() == 2 && ((ViewGroup) ((ViewGroup) tiles.getChildAt(1)).getChildAt(0)).getChildCount() > 0);
        int height = page.findViewById(R.id.linear_images_scroller).getHeight();
        for (int i = 0; i < 2; i++) {
            ViewGroup tile = (ViewGroup) tiles.getChildAt(i);
            // A tile's width equal to the strip's height makes it square.
            assertEquals(height, tile.getLayoutParams().width);
            assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) ((ViewGroup) tile.getChildAt(0)).getChildAt(0)).getScaleType());
        }
        // The service itself marks the notification read, not just the screen.
        assertTrue(fetch().get(1).isRead);
        // Once read, the row's title switches to the regular face.
        assertSame(VHFontManager.aileronRegular, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getTypeface());

        // A multilingual message, in the current language.
        list.performItemClick(null, 5, 0);
        // Lets the pager move to the new page and build it before its text is read.
        settle(500);
        assertEquals("Join us by the rooftop pool from 4pm on Saturday for music and cocktails.", text(page(messages).findViewById(R.id.txt_desc)));

        // The order request: its item with options, the order option, the fee and the total.
        list.performItemClick(null, 0, 0);
        settle(500);
        page = page(messages);
        // The total is the dish's £15.50 (£12.50 plus £3.00 of bacon) plus the £3.50 delivery
        // charge, which makes £19.00.
        assertEquals("Total £19.00", text(page.findViewById(R.id.totalPriceTV)));
        // Rows within a group are joined with " | " and groups with " || ". A row with no price
        // keeps its trailing space, which is where the doubled spaces come from.
        assertEquals("Eggs your way £15.50 | Eggs your way £12.50 | How would you like them?  | Scrambled  | Extras  | Bacon £3.00"
                + " || Order preferences £0.00 | Number of guests 2 || Delivery charge £3.50", table(page));

        // Cancel asks, then cancels it on the service, and the list reloads.
        page.findViewById(R.id.btn_cancel).performClick();
        // Robolectric keeps the most recently shown AlertDialog, so the cancel confirmation is
        // read from there.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel this request?", shadowOf(dialog).getMessage().toString());
        // In this dialog the negative button carries out the cancel.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Once the list reloads, row 0 reads "Declined" for the cancelled order, while the
        // service's own status, checked next, is the cancelled one.
        waitFor("the reloaded list", () -> text(((ListView) messages.findViewById(R.id.msg_list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.title)).equals("In-room dining order - Declined"));
        assertEquals(VHNotificationRequestStatus.VHNotificationRequestStatusCancelled, fetch().get(0).notificationRequest.orderStatus);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletMessagesOpenOnTheGivenNotification() throws Exception {
        MenuActivity menu = openMenu();
        logInAndOrder();
        // As a push or the footer's slider opens a notification.
        VHIntentService.loadMessageActivity(menu, "q2");
        MessageActivity messages = start(MessageActivity.class, nextStarted(MessageActivity.class));
        ViewPager pager = (ViewPager) messages.findViewById(R.id.msg_pager);
        ListView list = (ListView) messages.findViewById(R.id.msg_list);
        // Both must hold: the list is visible and the pager has reached item 3.
        waitFor("the messages", () -> list.getVisibility() == View.VISIBLE && pager.getCurrentItem() == 3);
        assertEquals("Table for two - Declined", text(page(messages).findViewById(R.id.txt_title)));
        waitFor("the message read on the service", () -> fetch().get(3).isRead);
        // The pager's scroll only catches up when it is drawn, so one frame is drawn before
        // scrollX is read.
        draw(messages);
        // Page 3 sits three page widths from the start.
        assertEquals(3 * pager.getWidth(), pager.getScrollX());

        // A tap on a row pages straight there (the pager's FixedSpeedScroller): in the next frame.
        settle(1100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // After 50 ms and one frame the scroll is already 0, so the pager jumped straight to page
        // 0 rather than animating there.
        settle(50);
        draw(messages);
        assertEquals(0, pager.getScrollX());
        assertEquals("Total £19.00", text(page(messages).findViewById(R.id.totalPriceTV)));
        page(messages).findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The adapter can be empty while the list reloads, so its count is checked before row 0 is
        // built.
        waitFor("the reloaded list", () -> list.getAdapter().getCount() > 0
                && text(list.getAdapter().getView(0, null, list).findViewById(R.id.title)).equals("In-room dining order - Declined"));
    }

    @Test
    public void aDefinitionThatFailsToLoadLeavesTheMessages() throws Exception {
        selectSite();
        // As after a restart of the app, with the hotel's definition no longer to be had (no Menu
        // is open, whose page build would read the definition).
        VHService.getInstance().hotelDefinition = null;
        // Points the definition at a file the test server cannot serve, so loading the definition
        // fails.
        LocalConfiguration.setDefinitionURL(server.baseUrl() + "missing.json");
        MessagePhoneActivity messages = start(MessagePhoneActivity.class, new Intent(VHApplication.getContext(), MessagePhoneActivity.class));
        // The messages screen hands over to the Menu and finishes itself.
        nextStarted(MenuActivity.class);
        assertTrue(messages.isFinishing());
    }

    /** Draws the screen once, as a frame does; a pager's scroll moves on as it is drawn. */
    private static void draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the whole screen draws once.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aNotificationTheAppCannotReadFailsTheFetchOnceOnTheMainThread() throws Exception {
        selectSite();
        // A service that sends a kind of notification the app does not know.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets one notification of Type 3, which the app cannot read.
        service.createContext("/", exchange -> {
            byte[] body = "{'Notifications':[{'Id':'n1','Type':3,'Notification':{}}]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            // Port 0 let the system pick a free port, which is read back here to aim
            // notificationsUrl at this server.
            VHService.getInstance().hotelDefinition.notificationsUrl = new URL("http://127.0.0.1:" + service.getAddress().getPort() + "/");
            // A thread-safe list, because the callback may run on a thread other than the test's.
            List<String> calls = new CopyOnWriteArrayList<String>();
            VHService.getInstance().fetchNotifications(new Block() {
                @Override
                public void successBlock(Object object) {
                    // Records whether the callback ran on the main thread, so the assertion can
                    // check the thread as well.
                    calls.add("success" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
                }

                @Override
                public void failureBlock(Object object) {
                    calls.add("failure" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
                }
            });
            waitFor("the answer", () -> !calls.isEmpty());
            // After the first answer, waits a little longer so that any second callback would be
            // caught. Exactly one "failure", on the main thread, must remain.
            settle(500);
            assertEquals(Arrays.asList("failure"), calls);
        } finally {
            // The server stops in finally, so its port is freed even when an assertion fails.
            service.stop(0);
        }
    }

    /** The order table of a request's page: groups with their rows, as the guest reads them. */
    private static String table(View page) {
        // The table walks every group and each of its children, reading each label and price into
        // "label price" strings.
        ExpandableListView view = (ExpandableListView) page.findViewById(R.id.lvExp);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        List<String> groups = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Group views are built expanded and with a null convertView, so each is built fresh.
            View group = adapter.getGroupView(g, true, null, view);
            List<String> rows = new ArrayList<String>();
            rows.add(text(group.findViewById(R.id.lblListHeader)) + " " + text(group.findViewById(R.id.lblListHeaderPrice)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, view);
                rows.add(text(child.findViewById(R.id.lblListItem)) + " " + text(child.findViewById(R.id.lblListItemPrice)));
            }
            groups.add(String.join(" | ", rows));
        }
        return String.join(" || ", groups);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The view of the message pager's current page. */
    private static View page(Activity activity) {
        // Reads R.id.msg_pager, which both the phone and the tablet screens use.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.msg_pager);
        return page(pager, pager.getCurrentItem());
    }

    /** The guest's notifications as the service has them now. */
    private static List<VHNotification> fetch() throws Exception {
        final List<VHNotification> result = new ArrayList<VHNotification>();
        // Casts the success payload to a list of notifications and keeps all of them.
        VHService.getInstance().fetchNotifications(block(data -> result.addAll((List<VHNotification>) data)));
        // An empty answer never ends this wait, so the service must hold at least one
        // notification.
        waitFor("the notifications", () -> !result.isEmpty());
        return result;
    }

    /**
     * Adapts a lambda into a Block. Success goes to the lambda and failure throws an
     * AssertionError carrying the payload.
     */
    private static Block block(java.util.function.Consumer<Object> success) {
        return new Block() {
            @Override
            public void successBlock(Object object) {
                success.accept(object);
            }

            @Override
            public void failureBlock(Object object) {
                throw new AssertionError("failed: " + object);
            }
        };
    }

    private static void logInAndOrder() throws Exception {
        logIn();
        // A one-element array lets the callback lambda set a flag that the wait can read.
        final boolean[] done = new boolean[1];
        // Eggs with an option of a price, and a stepper order option; the dish carries the fee.
        new VHNetworkService().postWithJSON(VHService.getInstance().hotelDefinition.orderUrl.toString(), new JSONObject(
                "{'CatalogueURI':'catalogues/roomservice','OrderItems':[{'ProductId':'eggs','SelectedOptions':["
                + "{'OptionId':'eggstyle','Items':['scrambled']},{'OptionId':'eggextras','Items':['bacon']}]}],"
                + "'OrderOptions':[{'OptionId':'covers','Items':['2']}]}"), block(data -> done[0] = true));
        // The order must be confirmed before the caller opens any screen that lists it.
        waitFor("the order", () -> done[0]);
    }
}
