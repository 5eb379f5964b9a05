/*
 * Follows the Welcome screen into the Menu and checks what each screen reads. This covers the
 * welcome message and the bundle's word for the continue button, the current user's initialised
 * flag after Continue, and the Menu's tiles, where a tap on Spa opens CataloguePhoneActivity. It
 * also checks theme JSON that gives only the forward button's colour, and navigation items with
 * and without a target. Last, a debug build's reset button must drop the hotel definition and
 * return to SourceSelection.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.settings.GlobalSettings;
import com.mitavex.settings.MyBuildConfig;
import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHTheme;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 5: the Welcome screen leads to the Menu, whose tiles open their features. */
public class WelcomeAndMenuTest extends AppTestBase {

    @Test
    public void welcomeShowsTheMessageAndContinueInitialisesAndOpensTheMenu() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class, selectSite());
        assertEquals("Welcome to the Sunset Palms Hotel. We hope you enjoy your stay.",
                ((TextView) welcome.findViewById(R.id.welcomeMessage)).getText().toString());
        // The button's word comes from the language bundle.
        assertEquals("Next", ((TextView) welcome.findViewById(R.id.continueButton)).getText().toString());

        welcome.findViewById(R.id.continueButton).performClick();
        nextStarted(MenuActivity.class);
        // HotelService sets the session's Initialised on PUT hotel/initialise and reports it
        // through hotel/settings; the app's current user must now show it.
        assertTrue(VHService.getInstance().getCurrentUser().initialised);
    }

    /**
     * Selects the site, presses Continue, then starts the Menu from the intent the app fired.
     */
    private static MenuActivity openMenu() throws Exception {
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        return start(MenuActivity.class, nextStarted(MenuActivity.class));
    }

    @Test
    public void menuShowsOneTilePerNavigationItemAndATapOpensItsScreen() throws Exception {
        MenuActivity menu = openMenu();
        assertNull("no reset button in a release build", menu.findViewById(VHActionBarHelper.ID_ITEM_RESET));

        // The grid exists only after the Menu has built its pages, so the wait checks both that it
        // is present and that it has children.
        waitFor("menu tiles", () -> menu.findViewById(R.id.menu_page_gridview) != null
                && ((GridView) menu.findViewById(R.id.menu_page_gridview)).getChildCount() > 0);
        GridView grid = (GridView) menu.findViewById(R.id.menu_page_gridview);
        assertEquals("In-Room Dining", ((TextView) grid.getChildAt(0).findViewById(R.id.menu_item_textView)).getText().toString());
        assertEquals("Spa", ((TextView) grid.getChildAt(1).findViewById(R.id.menu_item_textView)).getText().toString());

        // A tap opens that item's screen: the Spa catalogue, on a phone.
        settle(1100);
        // The click gets the child view, its position and the adapter's id at that position, which
        // are the values a real tap passes to the item listener.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent intent = nextStarted(CataloguePhoneActivity.class);
        // The catalogue screen is told its caller through the activityName extra.
        assertEquals("MenuActivity", intent.getStringExtra("activityName"));
    }

    /** A theme giving only the forward button's colour: that colour, and white for the rest. */
    @Test
    public void aThemeWithOneButtonColourReads() throws Exception {
        VHTheme theme = new VHTheme(RuntimeEnvironment.getApplication().getResources());
        theme.updateFromJSONObject(new JSONObject("{\"buttons\":{\"forwardButton\":{\"color\":\"255,0,0\"}},\"colors\":{}}"));
        // "255,0,0" must read as Color.RED, while the back button, which the JSON leaves out,
        // falls back to white.
        assertEquals(Color.RED, theme.forwardButtonColor);
        assertEquals(Color.WHITE, theme.backButtonColor);
    }

    /** Navigation items without a target, or with numeric ids, read; a catalogue's target keeps its pool. */
    @Test
    public void navigationItemsWithoutATargetOrWithNumericIdsRead() throws Exception {
        VHGenericNavigableItem none = new VHGenericNavigableItem();
        // An item with only an Id must get no feature.
        none.updateFromJSONObject(new JSONObject("{\"Id\":\"n\"}"));
        assertNull(none.feature);
        VHGenericNavigableItem group = new VHGenericNavigableItem();
        group.updateFromJSONObject(new JSONObject("{\"Id\":\"g\",\"TargetURI\":\"catalogues/12/1\"}"));
        // For "catalogues/12/1" the last segment becomes the group identifier "1", and the target
        // keeps "catalogues/12" prefixed with the current rootUrlPath.
        assertEquals("1", group.groupIdentifier);
        assertEquals(VHService.getInstance().rootUrlPath + "catalogues/12", group.targetUri);
    }

    @Test
    public void aDebugBuildsResetButtonForgetsTheSiteAndReturnsToSiteSelection() throws Exception {
        // Swaps in a debug build config before the Menu is built, under which its action bar is
        // expected to carry the reset view.
        GlobalSettings.BUILD_CONFIG = new MyBuildConfig(true, "com.mitavex.virtualhotel.mautourco", "debug", "", 50, "3.4.1");
        MenuActivity menu = openMenu();
        View reset = menu.getActionBar().getCustomView();
        assertEquals(VHActionBarHelper.ID_ITEM_RESET, reset.getId());

        reset.performClick();
        nextStarted(SourceSelection.class);
        // After the reset the service must hold no hotel definition and the Menu must be
        // finishing.
        assertNull(VHService.getInstance().hotelDefinition);
        assertTrue(menu.isFinishing());
    }
}
