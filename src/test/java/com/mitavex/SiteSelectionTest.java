/*
 * Checks the site list screen against HotelService's sites.json. The list shows two tiles, and
 * tapping the first loads that hotel (root under hotel/, home page, English language bundle) and
 * opens WelcomeActivity. A large landscape configuration puts the tiles in a HorizontalScrollView.
 * A site list URL on a port with no listener shows the connection toast, and the tiles still load
 * once a server started later on that port answers.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;
import android.view.ViewGroup;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 2: site selection. */
public class SiteSelectionTest extends AppTestBase {

    @Test
    public void tappingASiteLoadsItAndOpensTheWelcomeScreen() throws Exception {
        SourceSelection selection = start(SourceSelection.class, null);
        final ViewGroup list = (ViewGroup) selection.findViewById(R.id.list_hotels);
        waitFor("site tiles", () -> list.getChildCount() == 2);
        assertEquals("Sunset Palms Hotel", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());

        list.getChildAt(0).performClick();
        // The returned intent is not needed; afterwards the VHService and VHLanguageService
        // singletons must hold the loaded site.
        nextStarted(com.mitavex.vhactivity.WelcomeActivity.class);

        VHService service = VHService.getInstance();
        // HotelService serves the hotel's documents under BASE + "hotel/", so that is the root the
        // definition must set.
        assertEquals(server.baseUrl() + "hotel/", service.rootUrlPath);
        assertNotNull(service.getPageWithKey(VHService.KEY_HOME_PAGE));
        // English must be current, and SEARCH is read from its locale bundle, which is served
        // under hotel/locales/.
        assertEquals("en", VHLanguageService.getInstance().getCurrentLanguage().code);
        assertEquals("Search", VHLanguageService.getInstance().stringForKey("SEARCH"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletTheTilesScrollSidewaysAndATapLoadsTheSite() throws Exception {
        // sw600dp-land gives Robolectric a tablet-width landscape configuration, in which the
        // selector must be a HorizontalScrollView while a tap still loads the site.
        SourceSelection selection = start(SourceSelection.class, null);
        assertEquals(android.widget.HorizontalScrollView.class, selection.findViewById(R.id.hotel_selector_view).getClass());
        assertNotNull(selectSite());
        assertEquals("en", VHLanguageService.getInstance().getCurrentLanguage().code);
    }

    @Test
    public void anUnreachableServiceShowsTheToastAndIsRetriedUntilItAnswers() throws Exception {
        // Binding port 0 and closing the socket at once finds a port that is free and then has no
        // listener, so the first site list request fails to connect.
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // The URL is set before start so that SourceSelection requests the list from the dead
        // port.
        LocalConfiguration.setSourceSelectionURL("http://127.0.0.1:" + port + "/sites.json");
        SourceSelection selection = start(SourceSelection.class, null);
        waitFor("the connection toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't connect to server. Please check your internet connection.", ShadowToast.getTextOfLatestToast());

        // A HotelService started on that same port gives the retry a server to reach; stopping it
        // in finally frees the port even when the wait fails.
        stubs.hotelservice.HotelService late = stubs.hotelservice.HotelService.start(port);
        try {
            final ViewGroup list = (ViewGroup) selection.findViewById(R.id.list_hotels);
            waitFor("site tiles after the retry", () -> list.getChildCount() == 2);
        } finally {
            late.stop();
        }
    }
}
