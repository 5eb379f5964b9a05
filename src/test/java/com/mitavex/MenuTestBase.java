package com.mitavex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHActivity;
import com.mitavex.vhactivity.WelcomeActivity;

import java.util.function.Predicate;

import org.junit.After;

/** The way in to the features behind the Menu: its tiles and the login overlay. */
public abstract class MenuTestBase extends AppTestBase {

    /** A landscape tablet's screen (sw600dp alone keeps the phone's 470 x 320 dp). */
    protected static final String TABLET = "sw600dp-w960dp-h600dp-land";

    /** Each test meets a fresh service: no guest left logged in, nothing left read by another test. */
    @After
    public void freshServiceForTheNextTest() {
        stopServer();
    }

    /** Selects the site, continues past the Welcome screen and returns the Menu once its tiles show. */
    protected static MenuActivity openMenu() throws Exception {
        start(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        MenuActivity menu = start(MenuActivity.class, nextStarted(MenuActivity.class));
        waitFor("menu tiles", () -> menu.findViewById(R.id.menu_page_gridview) != null
                && ((GridView) menu.findViewById(R.id.menu_page_gridview)).getChildCount() > 0);
        return menu;
    }

    /** The Menu tile with that name, on whichever page holds it. */
    protected static View tile(MenuActivity menu, String name) {
        ViewGroup pager = (ViewGroup) menu.findViewById(R.id.pager);
        for (int page = 0; page < pager.getChildCount(); page++) {
            GridView grid = (GridView) pager.getChildAt(page).findViewById(R.id.menu_page_gridview);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.menu_item_textView)).getText().toString())) {
                    return grid.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Taps the Menu tile with that name, as a guest's finger would. */
    protected static void tapTile(MenuActivity menu, String name) throws Exception {
        waitFor("the tile " + name, () -> tile(menu, name) != null);
        tap(tile(menu, name));
    }

    /** Taps a Menu tile (taps within a second of the start are dropped). */
    protected static void tap(View tile) throws Exception {
        settle(1100);
        GridView grid = (GridView) tile.getParent();
        int position = grid.indexOfChild(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The first view under root, depth first, that the test picks, or null. */
    protected static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the action bar item with that title (shown as an icon, the title is its description). */
    protected static void tapActionItem(Activity screen, String title) throws Exception {
        View root = screen.getWindow().getDecorView();
        waitFor("the action item " + title, () -> find(root, v -> title.contentEquals(String.valueOf(v.getContentDescription()))) != null);
        find(root, v -> title.contentEquals(String.valueOf(v.getContentDescription()))).performClick();
    }

    /** Fills in the login overlay shown on the screen and taps its login button. */
    protected static void logIn(VHActivity screen, String lastName, String code) throws Exception {
        waitFor("the login overlay", () -> screen.findViewById(R.id.loginLayout) != null);
        View overlay = screen.findViewById(R.id.loginLayout);
        ((EditText) overlay.findViewById(R.id.edit_lastname)).setText(lastName);
        ((EditText) overlay.findViewById(R.id.edit_code)).setText(code);
        overlay.findViewById(R.id.btn_login).performClick();
    }
}
