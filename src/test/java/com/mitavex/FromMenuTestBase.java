package com.mitavex;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.VHService;

/** Tests of screens that the Menu opens: the site loaded, past the Welcome screen, at the Menu. */
public abstract class FromMenuTestBase extends AppTestBase {

    protected static MenuActivity openMenu() throws Exception {
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        MenuActivity menu = start(MenuActivity.class, nextStarted(MenuActivity.class));
        waitFor("navigation items", () -> VHService.getInstance().hotelDefinition.navigableItems != null);
        return menu;
    }

    /** The Menu's navigation item whose id is given (stubs/server/data/navigations.json). */
    protected static VHGenericNavigableItem navItem(String id) {
        for (VHGenericNavigableItem item : VHService.getInstance().hotelDefinition.navigableItems) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new AssertionError("No navigation item " + id);
    }
}
