/*
 * Drives the My Bill screen, opened from the menu, against the hotel service. After a guest logs
 * in with last name and booking code, the list must show three rows with the pool bar charge
 * second. The guest's name, room and total must also appear, and Express checkout must open the
 * product option list. One test parses the same JSON twice and expects a single line. The tablet
 * test checks that a wrong code keeps the login overlay and that the guest appears beside the
 * total.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.ViewMyBillActivity;
import com.mitavex.vhmodel.VHViewMyBill;
import com.mitavex.workflow.ProductOptionListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the bill asks a guest to log in, then shows the lines, total, name and room. */
public class BillTest extends MenuTestBase {

    private static ViewMyBillActivity openBill() throws Exception {
        tapTile(openMenu(), "My Bill");
        // The menu tap only records the intent; starting it by hand builds the bill screen the app
        // asked for.
        return start(ViewMyBillActivity.class, nextStarted(ViewMyBillActivity.class));
    }

    private static void waitForLines(ViewMyBillActivity bill) throws Exception {
        ListView lines = (ListView) bill.findViewById(R.id.list_bill);
        // Rows arrive after the asynchronous login and fetch, so the row count is polled before
        // any row is read.
        waitFor("the bill's lines", () -> lines.getChildCount() == 3);
        assertEquals("Pool bar", text(lines.getChildAt(1), R.id.txt_desc));
        assertEquals("£14.50", text(lines.getChildAt(1), R.id.txt_price));
    }

    @Test
    public void aGuestLogsInToSeeTheBillAndExpressCheckoutOpensItsProduct() throws Exception {
        ViewMyBillActivity bill = openBill();
        // The last name is typed in lower case here and capitalised in the tablet test; both
        // logins must succeed.
        logIn(bill, "smith", "4821");
        waitForLines(bill);
        assertEquals("Mr John Smith", text(bill, R.id.txt_title));
        assertEquals("412", text(bill, R.id.txt_room));
        assertEquals("Total to date £236.25", text(bill, R.id.txt_total));

        bill.findViewById(R.id.btn_express).performClick();
        assertNotNull(nextStarted(ProductOptionListActivity.class));
    }

    /** A bill read again (a refresh) holds the new lines alone, which make its total. */
    @Test
    public void aBillReadAgainHoldsOnlyItsNewLines() throws Exception {
        selectSite();
        VHViewMyBill bill = new VHViewMyBill();
        JSONObject json = new JSONObject("{\"Items\":[{\"ItemDescription\":\"Pool bar\",\"ItemAmount\":1450,\"ItemDate\":\"2026-12-01T10:00:00Z\"}]}");
        // Parsing the same JSON twice stands for a refresh. The lines must be replaced, not
        // appended, or the count would be 2 and the total 2900.
        bill.updateFromJSONObject(json);
        bill.updateFromJSONObject(json);
        assertEquals(1, bill.billLineItems.size());
        assertEquals(1450, bill.billTotal);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aWrongCodeKeepsTheLoginOverlayAndTheTabletShowsTheGuestBesideTheTotal() throws Exception {
        ViewMyBillActivity bill = openBill();
        // The failure toast is awaited, because the service's answer arrives asynchronously.
        logIn(bill, "Smith", "0000");
        waitFor("the failure message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Last name or booking code not recognised.", ShadowToast.getTextOfLatestToast());
        // The login overlay still being in the view tree shows that the failed attempt did not
        // dismiss it.
        assertNotNull(bill.findViewById(R.id.loginLayout));

        // A second attempt on the same screen must then load the bill as usual.
        logIn(bill, "Smith", "4821");
        waitForLines(bill);
        assertEquals("£236.25", text(bill, R.id.txt_total));
        assertEquals("Mr John Smith", text(bill, R.id.txt_user_name));
        assertEquals("412", text(bill, R.id.txt_user_room));
    }
}
