package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mitavex.cartservice.VHCartItem;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhactivity.CartActivity;
import com.mitavex.vhactivity.CartPhoneActivity;
import com.mitavex.vhactivity.CatalogueActivity;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.MediaActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHNotificationRequest;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHService;
import com.mitavex.workflow.OptionItemAdapter;
import com.mitavex.workflow.ProductOptionDetailActivity;
import com.mitavex.workflow.ProductOptionListActivity;

import java.time.Instant;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 to 9: catalogues, the product options workflow, add to order, and the cart. */
public class ShoppingTest extends AppTestBase {

    private static ActivityController<?> front;

    /**
     * Builds the screen the app started, pausing the one it leaves as a device does (a paused
     * screen stops observing the user, for one).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        if (front != null) {
            front.pause();
        }
        front = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) front.get();
    }

    @After
    public void forgetScreens() {
        front = null;
    }

    /** Opens the Menu and, as a tap on its tile does, the navigation item of that name. */
    private static <T extends Activity> T openFromMenu(String name, Class<T> screen) throws Exception {
        show(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        MenuActivity menu = show(MenuActivity.class, nextStarted(MenuActivity.class));
        waitFor("navigation items", () -> VHService.getInstance().hotelDefinition.navigableItems != null
                && !VHService.getInstance().hotelDefinition.navigableItems.isEmpty());
        for (VHGenericNavigableItem item : VHService.getInstance().hotelDefinition.navigableItems) {
            if (item.getName().equals(name)) {
                VHService.getInstance().tempTitleString = name;
                VHIntentService.loadActivity(menu, item);
            }
        }
        return show(screen, nextStarted(screen));
    }

    @Test
    public void phoneCatalogueShowsGroupsAndCardsFlipToTheirDetails() throws Exception {
        CataloguePhoneActivity catalogue = openFromMenu("In-Room Dining", CataloguePhoneActivity.class);
        waitFor("product cards", () -> catalogue.findViewById(R.id.gallery) != null
                && ((ViewGroup) catalogue.findViewById(R.id.gallery)).getChildCount() > 0);
        ViewGroup groups = (ViewGroup) catalogue.findViewById(R.id.groupGallery);
        assertEquals(3, groups.getChildCount());
        ViewGroup gallery = (ViewGroup) catalogue.findViewById(R.id.gallery);
        assertEquals("Eggs your way", ((TextView) gallery.getChildAt(0).findViewById(R.id.title_textView)).getText().toString());

        // The selected card flips to its details, whose pictures open the media viewer.
        settle(300);
        final ViewGroup card = (ViewGroup) ((android.widget.AdapterView<?>) gallery).getSelectedView();
        ((android.widget.AdapterView<?>) gallery).performItemClick(card, 0, 0);
        ViewSwitcher sides = (ViewSwitcher) card.findViewById(R.id.view_switcher);
        assertEquals(0, sides.getDisplayedChild());
        assertEquals("Two free-range eggs cooked as you like, with sourdough toast.",
                ((TextView) card.findViewById(R.id.desc_text_view1)).getText().toString());
        final ViewGroup pictures = (ViewGroup) card.findViewById(R.id.linear_images);
        waitFor("pictures", () -> pictures.getChildCount() > 0);
        assertEquals(3, pictures.getChildCount());
        ((ViewGroup) pictures.getChildAt(1)).getChildAt(((ViewGroup) pictures.getChildAt(1)).getChildCount() - 1).performClick();
        nextStarted(MediaActivity.class);
        ((android.widget.AdapterView<?>) gallery).performItemClick(card, 0, 0);
        assertEquals(1, sides.getDisplayedChild());

        // Another group shows its own products.
        groups.getChildAt(1).performClick();
        waitFor("the group's cards", () -> "Club sandwich".equals(((TextView) ((ViewGroup) catalogue.findViewById(R.id.gallery))
                .getChildAt(0).findViewById(R.id.title_textView)).getText().toString()));
    }

    @Test
    public void phoneTextCatalogueListsEachGroupOnItsPageAndShowsAProductsDetails() throws Exception {
        CataloguePhoneActivity guide = openFromMenu("Hotel Guide", CataloguePhoneActivity.class);
        waitFor("the group's list", () -> guide.findViewById(R.id.pager) != null
                && list((ViewGroup) guide.findViewById(R.id.pager), 0) != null && list((ViewGroup) guide.findViewById(R.id.pager), 0).getChildCount() > 2);
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.pager);
        ListView rows = list(pager, 0);
        assertEquals("Gym", ((TextView) rows.getChildAt(2).findViewById(R.id.title_textView)).getText().toString());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        View details = guide.findViewById(R.id.product_details_layout);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Rooftop pool", ((TextView) details.findViewById(R.id.title_textView)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.btn_next).getVisibility());

        ((ViewGroup) guide.findViewById(R.id.groupGallery)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        waitFor("the other group's list", () -> list(pager, 1) != null && list(pager, 1).getChildCount() > 1);
    }

    private static ListView list(ViewGroup pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            if (list.getAdapter().getCount() == (page == 0 ? 4 : 3)) {
                return list;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletCatalogueOpensOnItsSplashPageAndItsCardsSlideToTheirDetails() throws Exception {
        CatalogueActivity spa = openFromMenu("Spa", CatalogueActivity.class);
        waitFor("the splash page", () -> spa.findViewById(R.id.btn_continue) != null);
        TextView go = (TextView) spa.findViewById(R.id.btn_continue);
        assertEquals("Palms Spa", ((TextView) ((View) go.getParent()).findViewById(R.id.txt_group_name)).getText().toString());
        assertEquals("Continue", go.getText().toString());
        go.performClick();
        waitFor("the splash page to go", () -> spa.findViewById(R.id.btn_continue) == null);

        final AdapterView<?> gallery = (AdapterView<?>) spa.findViewById(R.id.gallery);
        assertEquals("Hot stone massage", ((TextView) gallery.getChildAt(0).findViewById(R.id.title_textView)).getText().toString());
        View card = gallery.getSelectedView();
        gallery.performItemClick(card, 0, 0);
        assertEquals(0, ((ViewSwitcher) card.findViewById(R.id.view_switcher)).getDisplayedChild());
        assertEquals("Book", ((TextView) card.findViewById(R.id.txt_order1)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletTextCatalogueListsAGroupNextToTheDetailsOfTheChosenProduct() throws Exception {
        CatalogueActivity guide = openFromMenu("Hotel Guide", CatalogueActivity.class);
        waitFor("the product list", () -> guide.findViewById(R.id.list_product) != null
                && ((ListView) guide.findViewById(R.id.list_product)).getChildCount() > 0);
        final ListView rows = (ListView) guide.findViewById(R.id.list_product);
        final TextView title = (TextView) guide.findViewById(R.id.product_details_layout).findViewById(R.id.title_textView);
        waitFor("the first product's details", () -> "Rooftop pool".equals(title.getText().toString()));
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        waitFor("the chosen product's details", () -> "Gym".equals(title.getText().toString()));

        ((ViewGroup) guide.findViewById(R.id.groupGallery)).getChildAt(1).performClick();
        waitFor("the other group", () -> rows.getCount() == 2 && rows.getChildCount() > 0
                && "Check-out time".equals(((TextView) rows.getChildAt(0).findViewById(R.id.title_textView)).getText().toString()));
    }

    /** Taps the order button of the catalogue's first card and returns the workflow's first screen. */
    private static ProductOptionListActivity orderFirstCard(final Activity catalogue) throws Exception {
        waitFor("product cards", () -> catalogue.findViewById(R.id.gallery) != null
                && ((ViewGroup) catalogue.findViewById(R.id.gallery)).getChildCount() > 0);
        settle(1100);
        ((ViewGroup) catalogue.findViewById(R.id.gallery)).getChildAt(0).findViewById(R.id.btn_add_to_cart).performClick();
        return show(ProductOptionListActivity.class, nextStarted(ProductOptionListActivity.class));
    }

    @Test
    public void phoneWorkflowStepsThroughEachOptionAndAddsOneCartLinePerPerson() throws Exception {
        orderFirstCard(openFromMenu("Spa", CataloguePhoneActivity.class));
        final ProductOptionDetailActivity steps = show(ProductOptionDetailActivity.class, nextStarted(ProductOptionDetailActivity.class));
        Button next = (Button) steps.findViewById(R.id.workflow_next);
        NonSwipeableViewPager pager = (NonSwipeableViewPager) steps.findViewById(R.id.product_option_detail_container);
        settle(600);
        assertTrue(next.isEnabled());
        next.performClick(); // the day
        next.performClick(); // the time
        assertEquals(2, pager.getCurrentItem());
        settle(600);
        ((WheelView) pager.findViewById(R.id.number_picker)).setCurrentItem(1);
        next.performClick();
        // The required form keeps Next off until its required field has an answer.
        assertFalse(next.isEnabled());
        ViewGroup form = (ViewGroup) pager.findViewById(R.id.content);
        ((EditText) form.getChildAt(1)).setText("Ann Lee");
        assertTrue(next.isEnabled());
        next.performClick();
        nextStarted(CartPhoneActivity.class);

        assertEquals(2, VHCartService.getInstance().cartItems.size());
        for (VHCartItem line : VHCartService.getInstance().cartItems) {
            assertEquals("Ann Lee", line.mProduct.options.get(3).optionItems.get(0).optionValue);
            assertEquals(1, line.mProduct.options.get(2).stepperValue);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletWorkflowRefusesAMissingChoiceAndAddsTheChosenProductToTheCart() throws Exception {
        final ProductOptionListActivity steps = orderFirstCard(openFromMenu("In-Room Dining", CatalogueActivity.class));
        waitFor("the first option's choices", () -> choice(steps, 2) != null);
        steps.findViewById(R.id.workflow_next).performClick();
        assertEquals("Please choose at least 1.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        choice(steps, 1).performClick();
        steps.findViewById(R.id.workflow_next).performClick();

        waitFor("the extras", () -> choice(steps, 2) != null && "Mushrooms    £2.00".equals(choice(steps, 2).getText().toString()));
        choice(steps, 0).performClick();
        choice(steps, 1).performClick();
        choice(steps, 2).performClick(); // two at most
        assertFalse(choice(steps, 2).isSelected());
        steps.findViewById(R.id.workflow_next).performClick();
        nextStarted(CartActivity.class);

        VHCartItem line = VHCartService.getInstance().cartItems.get(0);
        assertEquals("Poached, Bacon, Avocado", line.selectedOptionsString());
        assertEquals(1800, line.totalCost());
    }

    private static Button choice(Activity steps, int index) {
        GridView grid = (GridView) steps.findViewById(R.id.product_option_detail_container).findViewById(R.id.grid_options);
        return grid == null || grid.getChildCount() <= index ? null : (Button) grid.getChildAt(index).findViewById(R.id.choice_button);
    }

    /** The date control, built for a date it already holds (a cart line being edited), keeps it. */
    @Test
    public void dateControlKeepsTheDateItHolds() throws Exception {
        selectSite();
        int year = VHDateService.getCalendar().get(Calendar.YEAR);
        // This February, next January, and an evening at the hotel that is the next day in UTC.
        String[][] dates = {{year + "-02-15T20:00:00Z", year + "-02-15"}, {(year + 1) + "-01-15T20:00:00Z", (year + 1) + "-01-15"},
                {year + "-12-15T04:00:00Z", year + "-12-14"}};
        for (String[] date : dates) {
            VHCatalogueOption option = new VHCatalogueOption();
            option.optionType = VHSelectionType.VHSelectionTypeDate;
            option.optionValue = date[0];
            View control = new OptionItemAdapter(RuntimeEnvironment.getApplication(), option, null).getView(0, null, null);
            control.measure(0, 0);
            assertEquals(date[1], Instant.parse(option.optionValue).atZone(VHService.getInstance().hotelDefinition.timeZone.toZoneId())
                    .toLocalDate().toString());
            assertEquals(date[1].substring(0, 4), text(((ViewGroup) control.findViewById(R.id.year)).getChildAt(0), R.id.text));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void addToOrderItemFindsItsProductInTheCatalogueAndStartsItsWorkflow() throws Exception {
        ProductOptionListActivity steps = openFromMenu("Order Coffee", ProductOptionListActivity.class);
        assertEquals("Pot of coffee", steps.getCurrentProduct().getName());
        assertEquals("In-Room Dining", steps.getCurrentProduct().catalogue.getName());
        ListView options = (ListView) steps.findViewById(android.R.id.list);
        waitFor("the options", () -> options.getChildCount() == 2);
        assertEquals("Milk", ((TextView) options.getChildAt(1)).getText().toString());
    }

    @Test
    public void phoneCartTakesTheOrderOptionsAsksAGuestToLogInAndPlacesTheOrder() throws Exception {
        openFromMenu("Order Coffee", ProductOptionListActivity.class);
        final ProductOptionDetailActivity steps = show(ProductOptionDetailActivity.class, nextStarted(ProductOptionDetailActivity.class));
        settle(600);
        steps.findViewById(R.id.workflow_next).performClick(); // one cup
        waitFor("the milk choices", () -> withText(steps.findViewById(R.id.product_option_detail_container), "Oat milk") != null);
        withText(steps.findViewById(R.id.product_option_detail_container), "Oat milk").performClick();
        steps.findViewById(R.id.workflow_next).performClick();

        final CartPhoneActivity cart = show(CartPhoneActivity.class, nextStarted(CartPhoneActivity.class));
        View row = ((ViewGroup) cart.findViewById(R.id.cart_table)).getChildAt(0);
        assertEquals("Pot of coffee", text(row, R.id.txt_product_name));
        assertEquals("1, Oat milk", text(row, R.id.txt_product_options));
        assertEquals("£4.50", text(row, R.id.txt_price));
        assertEquals("£0.50", text(row, R.id.txt_options_price));
        assertEquals("£5.00", text(cart, R.id.txt_top_price));

        // The catalogue's own options: when to deliver, how many guests, special requests.
        final Button next = (Button) cart.findViewById(R.id.btn_complete_order);
        next.performClick();
        shown(cart, R.id.btn_later).performClick();
        next.performClick();
        ((WheelView) shown(cart, R.id.number_picker)).setCurrentItem(1);
        next.performClick();
        ((EditText) shown(cart, R.id.control_edittext)).setText("No sugar");
        next.performClick();

        // A guest's order is refused: the login form shows, and the order goes through after it.
        waitFor("the login form", () -> cart.findViewById(R.id.edit_lastname) != null);
        ((EditText) cart.findViewById(R.id.edit_lastname)).setText("Smith");
        ((EditText) cart.findViewById(R.id.edit_code)).setText("4821");
        next.performClick();
        waitFor("the order's completion", () -> cart.findViewById(R.id.txt_cart_order_complete) != null);
        assertTrue(VHCartService.getInstance().cartItems.isEmpty());

        final java.util.List<VHNotificationRequest> requests = new java.util.ArrayList<VHNotificationRequest>();
        VHService.getInstance().fetchNotifications(new Block() {
            @Override
            public void successBlock(Object data) {
                for (VHNotification notification : (java.util.List<VHNotification>) data) {
                    if (notification.notificationRequest != null) {
                        requests.add(notification.notificationRequest);
                    }
                }
            }

            @Override
            public void failureBlock(Object data) {
            }
        });
        waitFor("the new request", () -> !requests.isEmpty());
        assertEquals("In-room dining order - Pending", requests.get(0).titleForNotification());
        assertEquals("Pot of coffee", requests.get(0).notificationOrderItems.get(0).getName());
        assertEquals(3, requests.get(0).orderOptions.size());

        next.performClick();
        nextStarted(MenuActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletCartDeletesAndEditsItsLinesAndPlacesTheOrder() throws Exception {
        final ProductOptionListActivity steps = orderFirstCard(openFromMenu("Hotel Services", CatalogueActivity.class));
        final boolean[] loggedIn = new boolean[1];
        VHService.getInstance().loginWithLastName("Smith", "4821", new Block() {
            @Override
            public void successBlock(Object data) {
                loggedIn[0] = true;
            }

            @Override
            public void failureBlock(Object data) {
            }
        });
        waitFor("the login", () -> loggedIn[0] && choice(steps, 1) != null);
        choice(steps, 1).performClick(); // same day
        steps.findViewById(R.id.workflow_next).performClick();
        ((WheelView) shown(steps, R.id.number_picker)).setCurrentItem(1); // two bags, a line each
        steps.findViewById(R.id.workflow_next).performClick();

        final CartActivity cart = show(CartActivity.class, nextStarted(CartActivity.class));
        ViewGroup table = (ViewGroup) cart.findViewById(R.id.cart_table);
        assertEquals(2 * 2 + 1, table.getChildCount()); // rows between dividers
        assertEquals("Same day, 1", text(table.getChildAt(1), R.id.txt_product_options));
        assertEquals("£34.00", text(cart, R.id.txt_cart_total_price_cost));
        table.getChildAt(3).findViewById(R.id.btn_delete_cart_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertEquals(1, VHCartService.getInstance().cartItems.size());
        assertEquals(3, table.getChildCount());

        // Edit goes back into the workflow with the line's own choices, and back to the cart.
        table.getChildAt(1).findViewById(R.id.btn_edit_cart_item).performClick();
        final ProductOptionListActivity edit = show(ProductOptionListActivity.class, nextStarted(ProductOptionListActivity.class));
        waitFor("the line's choices", () -> choice(edit, 1) != null && choice(edit, 1).isSelected());
        choice(edit, 0).performClick(); // next day
        edit.findViewById(R.id.workflow_next).performClick();
        shown(edit, R.id.number_picker);
        edit.findViewById(R.id.workflow_next).performClick();
        final CartActivity edited = show(CartActivity.class, nextStarted(CartActivity.class));
        assertEquals(1, VHCartService.getInstance().cartItems.size());
        assertEquals("Next day, 1", text(edited, R.id.txt_product_options));
        assertEquals("£12.00", text(edited, R.id.txt_cart_total_price_cost));

        edited.findViewById(R.id.btn_complete_order).performClick();
        waitFor("the order's completion", () -> edited.findViewById(R.id.txt_cart_order_complete) != null);
        edited.findViewById(R.id.btn_complete_order).performClick();
        nextStarted(MenuActivity.class);
    }

    /** The view once laid out, and after the controls' own settling (a stepper takes its value in 0.5 s). */
    private static View shown(final Activity screen, final int id) throws Exception {
        waitFor("view " + id, () -> screen.findViewById(id) != null);
        settle(600);
        return screen.findViewById(id);
    }

    private static String text(Object in, int id) {
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    /** The first view under root showing a text that starts with the given one. */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
