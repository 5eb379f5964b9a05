package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhservice.VHService;

import org.junit.Test;

/** Jobs 4 and 5: the Welcome screen leads to the Menu, whose tiles open their features. */
public class WelcomeAndMenuTest extends AppTestBase {

    @Test
    public void welcomeShowsTheMessageAndContinueInitialisesAndOpensTheMenu() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class, selectSite());
        assertEquals("Welcome to the Sunset Palms Hotel. We hope you enjoy your stay.",
                ((TextView) welcome.findViewById(R.id.welcomeMessage)).getText().toString());

        welcome.findViewById(R.id.continueButton).performClick();
        nextStarted(MenuActivity.class);
        assertTrue(VHService.getInstance().getCurrentUser().initialised);
    }

    @Test
    public void menuShowsOneTilePerNavigationItemAndATapOpensItsScreen() throws Exception {
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        MenuActivity menu = start(MenuActivity.class, nextStarted(MenuActivity.class));

        waitFor("menu tiles", () -> menu.findViewById(R.id.menu_page_gridview) != null
                && ((GridView) menu.findViewById(R.id.menu_page_gridview)).getChildCount() > 0);
        GridView grid = (GridView) menu.findViewById(R.id.menu_page_gridview);
        assertEquals("In-Room Dining", ((TextView) grid.getChildAt(0).findViewById(R.id.menu_item_textView)).getText().toString());
        assertEquals("Spa", ((TextView) grid.getChildAt(1).findViewById(R.id.menu_item_textView)).getText().toString());

        // A tap opens that item's screen: the Spa catalogue, on a phone.
        settle(1100);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent intent = nextStarted(CataloguePhoneActivity.class);
        assertEquals("MenuActivity", intent.getStringExtra("activityName"));
    }
}
