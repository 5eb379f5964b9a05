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
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.IntentHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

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
        VHGenericNavigableItem item = (VHGenericNavigableItem) IntentHelper.getObjectForKey("KEY_NAVITEM");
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

    private static void tapTicker(MenuActivity menu) {
        ((View) menu.findViewById(R.id.news_imageview).getParent()).performClick();
    }

    private static String title(MenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.news_textView)).getText().toString();
    }
}
