/*
 * Tests the Menu's news ticker against the test server's news catalogue. Each test reaches the
 * Menu through openMenu or startMenu, reads the ticker's title with title and taps it with
 * tapTicker. Time is moved on by idling the main Looper in 16 ms steps, so the ticker's timing
 * runs as frames would drive it. The tests check that the ticker moves from "Pool party" to "New
 * at the spa", that a tap starts the phone or tablet catalogue screen with the item's target, that
 * a Menu left at once shows no title, and that a restart reloads a shortened list from its first
 * item.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitavex.vhactivity.CatalogueActivity;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.IntentHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Job 5, the Menu's news ticker: it cycles the service's news items, and a tap opens the item's catalogue. */
public class NewsTickerTest extends FromMenuTestBase {

    @Test
    public void theTickerCyclesTheNewsAndATapOpensTheItemsCatalogue() throws Exception {
        MenuActivity menu = openMenu();
        waitFor("the first item", () -> title(menu).equals("Pool party"));
        assertEquals("Saturday from 4pm on the roof", ((TextView) menu.findViewById(R.id.news_textView2)).getText().toString());
        // Each item shows for about ten seconds; a frame comes every 16 ms.
        for (int frame = 0; frame < 11000 / 16; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("New at the spa", title(menu));

        settle(1100);
        tapTicker(menu);
        nextStarted(CataloguePhoneActivity.class);
        // The tapped item is read back from IntentHelper under "KEY_NAVITEM".
        VHGenericNavigableItem item = (VHGenericNavigableItem) IntentHelper.getObjectForKey("KEY_NAVITEM");
        // The target URI sits under the test server's base URL.
        assertEquals(server.baseUrl() + "hotel/catalogues/spa/groups", item.targetUri);
        assertEquals("treatments", item.groupIdentifier);
        assertEquals("massage", item.productIdentifier);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletATapOpensTheCatalogueScreen() throws Exception {
        MenuActivity menu = openMenu();
        waitFor("the first item", () -> title(menu).equals("Pool party"));
        settle(1100);
        tapTicker(menu);
        nextStarted(CatalogueActivity.class);
    }

    @Test
    public void aMenuLeftWithinASecondLoadsNoNews() throws Exception {
        // The controller is kept so the test can drive the Menu's lifecycle itself.
        ActivityController<MenuActivity> menu = startMenu();
        TextView title = (TextView) menu.get().findViewById(R.id.news_textView);
        // The Menu is torn down at once, and 1.5 s later its title is still empty.
        menu.pause().stop().destroy();
        settle(1500);
        assertEquals("", title.getText().toString());
    }

    @Test
    public void aRestartedMenuCyclesAShorterNewsListFromItsFirstItem() throws Exception {
        ActivityController<MenuActivity> menu = startMenu();
        waitFor("the first item", () -> title(menu.get()).equals("Pool party"));
        for (int frame = 0; frame < 11000 / 16; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("New at the spa", title(menu.get()));
        menu.pause().stop();
        // The service drops its last item, "Happy hour", the one that was to come next.
        Map<String, JsonObject> catalogues = ReflectionHelpers.getField(server, "catalogues");
        JsonArray news = catalogues.get("news").getAsJsonArray("Groups").get(0).getAsJsonObject().getAsJsonArray("Products");
        try {
            // Removes the third news product, the one that was due to show next.
            news.remove(2);
            menu.restart().resume();
            // After the restart the ticker starts again from the first item rather than moving on
            // to the next one.
            waitFor("the reloaded news", () -> title(menu.get()).equals("Pool party"));
        } finally {
            // The server's data was changed, so it is stopped and cleared in finally, whatever the
            // test's result.
            server.stop();
            server = null;
        }
    }

    /** The Menu, past the Welcome screen, with its controller. */
    private static ActivityController<MenuActivity> startMenu() throws Exception {
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        // setup() runs create, start and resume, and the returned controller keeps lifecycle
        // control with the caller.
        return Robolectric.buildActivity(MenuActivity.class, nextStarted(MenuActivity.class)).setup();
    }

    /**
     * The tap goes to the view that holds the news image, not to the image itself.
     */
    private static void tapTicker(MenuActivity menu) {
        ((View) menu.findViewById(R.id.news_imageview).getParent()).performClick();
    }

    private static String title(MenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.news_textView)).getText().toString();
    }
}
