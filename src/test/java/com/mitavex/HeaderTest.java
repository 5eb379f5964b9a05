/*
 * Robolectric tests of the sliding header that screens open from the action bar's user icon: login
 * and logout, the language and currency choices, and the sizing of the messages label. One more
 * test checks how a language bundle is parsed. openHeader waits for the icon in the window's decor
 * view and clicks it. A language or currency is picked through choose, which clicks a row of the
 * header's list dialog, starts the reloaded Menu and waits for its tiles. Logging in, choosing and
 * logging out each end in a new Menu, so the tests pick up the next started MenuActivity before
 * checking it.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHActivity;
import com.mitavex.vhactivity.ViewMyBillActivity;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHLanguageBundle;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 17 to 19: the header's login and logout, language and currency. */
public class HeaderTest extends MenuTestBase {

    /** Taps the user icon in the action bar, which slides the header down. */
    private static void openHeader(VHActivity screen) throws Exception {
        // The action bar belongs to the window's decor view, not to the content, so the icon is
        // searched from there.
        View bar = screen.getWindow().getDecorView();
        // The icon is added to the bar after the screen has started, hence the wait.
        waitFor("the user icon", () -> bar.findViewById(VHActionBarHelper.ID_ITEM_USER) != null);
        bar.findViewById(VHActionBarHelper.ID_ITEM_USER).performClick();
    }

    /** Chooses the item of the header's list dialog; returns the Menu that the choice reloads. */
    private static MenuActivity choose(int item) throws Exception {
        // clickOnItem picks a row of the latest list dialog by position, so item 1 is the second
        // entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        MenuActivity menu = start(MenuActivity.class, nextStarted(MenuActivity.class));
        // The wait ends when the reloaded Menu shows its Spa tile, which proves its items are in
        // place.
        waitFor("menu tiles", () -> tile(menu, "Spa") != null);
        return menu;
    }

    /** A language bundle with a blank line and a key without a value reads every line. */
    @Test
    public void aBundleWithABlankLineAndAnEmptyValueReads() {
        // Neither the blank line nor the empty value after EMPTY= may stop the parsing. NEXT comes
        // after both and must still read Next.
        VHLanguageBundle bundle = new VHLanguageBundle("TITLE=Hello\n\nEMPTY=\nNEXT=Next");
        assertEquals("Next", bundle.localizedStringForKey("NEXT"));
        // A key with nothing after the equals sign gives the empty string, not null.
        assertEquals("", bundle.localizedStringForKey("EMPTY"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theHeaderLogsAGuestInShowsNameAndRoomAndLogsOut() throws Exception {
        MenuActivity menu = openMenu();
        openHeader(menu);
        // As a guest, the login button opens the login form, and logIn fills it and submits it.
        menu.findViewById(R.id.buttonset_login).performClick();
        logIn(menu, "Smith", "4821");

        // A successful login reloads the Menu for the signed-in guest.
        MenuActivity guest = start(MenuActivity.class, nextStarted(MenuActivity.class));
        openHeader(guest);
        assertEquals("Mr John Smith", text(guest, R.id.txt_username));
        assertEquals("412", text(guest, R.id.txt_room));
        // Once logged in, the same button reads Log out.
        assertEquals("Log out", text(guest, R.id.txt_logout));

        guest.findViewById(R.id.buttonset_login).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(question).getMessage().toString());
        // Confirming the question logs out and starts the Menu again, now for a guest user.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MenuActivity after = start(MenuActivity.class, nextStarted(MenuActivity.class));
        assertTrue(VHService.getInstance().getCurrentUser().isGuestUser());
        openHeader(after);
        // After logout the name field is empty and the button reads Log in again.
        assertEquals("", text(after, R.id.txt_username));
        assertEquals("Log in", text(after, R.id.txt_logout));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMessagesLabelShrinksToFitItsColumnWhenTheUnreadCountJoinsIt() throws Exception {
        MenuActivity menu = openMenu();
        openHeader(menu);
        // The column fits "Messages" at the label's own size; the guest's unread message makes it longer.
        waitFor("the unread count", () -> text(menu, R.id.txt_messages).equals("Messages(1)"));
        TextView label = (TextView) menu.findViewById(R.id.txt_messages);
        // NATIVE graphics give real text measurement, so this compares a true text width with the
        // label's laid-out width at the w411dp screen size.
        assertTrue(label.getPaint().measureText("Messages(1)") <= label.getWidth());
    }

    @Test
    public void aWrongCodeShowsTheFailureMessageAndKeepsTheGuest() throws Exception {
        MenuActivity menu = openMenu();
        openHeader(menu);
        menu.findViewById(R.id.buttonset_login).performClick();
        // 1234 is a booking code the server does not accept for this name.
        logIn(menu, "Smith", "1234");
        waitFor("the failure message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Last name or booking code not recognised.", ShadowToast.getTextOfLatestToast());
        // After the failure the login form stays in the view tree for another try.
        assertNotNull(menu.findViewById(R.id.loginLayout));
        assertTrue(VHService.getInstance().getCurrentUser().isGuestUser());
    }

    @Test
    public void theChosenLanguageChangesTheTextsAndSurvivesARestart() throws Exception {
        MenuActivity menu = openMenu();
        openHeader(menu);
        menu.findViewById(R.id.buttonset_language).performClick();
        // Item 1 of the language list is French, as the tile title and the SEARCH string show.
        MenuActivity french = choose(1);
        assertNotNull(tile(french, "Service en chambre"));
        assertEquals("Rechercher", VHLanguageService.getInstance().stringForKey("SEARCH"));

        // The app starts again, as from its launcher.
        startBehindTheCheck();
        // The chosen language is stored and read back when the app starts again.
        assertEquals("Français", VHLanguageService.getInstance().getCurrentLanguage().name);
        WelcomeActivity welcome = start(WelcomeActivity.class, selectSite());
        assertEquals("Bienvenue au Sunset Palms Hotel. Nous vous souhaitons un agréable séjour.", text(welcome, R.id.welcomeMessage));
        assertEquals("Rechercher", VHLanguageService.getInstance().stringForKey("SEARCH"));
    }

    @Test
    public void theChosenCurrencyConvertsThePricesByItsRatio() throws Exception {
        MenuActivity menu = openMenu();
        openHeader(menu);
        menu.findViewById(R.id.buttonset_currency).performClick();
        // Item 1 of the currency list is the euro, as the total below shows.
        tapTile(choose(1), "My Bill");
        ViewMyBillActivity bill = start(ViewMyBillActivity.class, nextStarted(ViewMyBillActivity.class));
        logIn(bill, "Smith", "4821");
        waitFor("the bill", () -> text(bill, R.id.txt_total).length() > 0);
        // 236.25 pounds at a ratio of 1.17
        assertEquals("Total to date 276,41 €", text(bill, R.id.txt_total).replaceAll("[\u00a0\u202f]", " "));

        // Before Lollipop the locale "fr_FR" is built another way, to the same currency.
        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT makes getPriceString build its fr_FR locale the pre-Lollipop way. The
        // real value is restored before the assert runs, so a failing assert cannot leave it
        // changed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        // 23625 is the amount in hundredths, 236.25. At the 1.17 ratio that gives 276.4125, shown
        // with two decimals as 276,41.
        String older = VHCurrencyService.getPriceString(23625);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // French formatting may put a no-break or a narrow no-break space before the euro sign.
        // Both become plain spaces, so the check does not depend on which one the platform uses.
        assertEquals("276,41 €", older.replaceAll("[\u00a0\u202f]", " "));
    }
}
