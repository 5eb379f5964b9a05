package com.mitavex;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.Block;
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

    /** Logs in as the guest Smith (room 412). */
    protected static void logIn() throws Exception {
        final Object[] answer = new Object[1];
        VHService.getInstance().loginWithLastName("Smith", "4821", new Block() {
            @Override
            public void successBlock(Object object) {
                answer[0] = object;
            }

            @Override
            public void failureBlock(Object object) {
                throw new AssertionError("Login failed: " + object);
            }
        });
        waitFor("the login", () -> answer[0] != null);
    }

    /** The view of a pager's page. */
    protected static View page(ViewPager pager, int index) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
    }
}
