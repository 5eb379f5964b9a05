/*
 * Robolectric tests of catalogues on phone and tablet, of the product options workflow, of the
 * cart and of placing orders. It also checks option controls and catalogue parsing directly. Most
 * tests reach a screen through openFromMenu, which walks from the welcome screen through the menu
 * and a tile. Every screen is built with show, which keeps the current ActivityController in the
 * static front and pauses it before building the next screen, so only one screen is resumed at a
 * time. Cart lines are read directly from the VHCartService singleton. Each test that places an
 * order ends by logging in on the cart's form, because the server refuses an order from a guest.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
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
import com.mitavex.fragments.ProductDetailsFragment;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.ProductItemView;
import com.mitavex.vhactivity.CartActivity;
import com.mitavex.vhactivity.CartPhoneActivity;
import com.mitavex.vhactivity.CatalogueActivity;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.MediaActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHProductsLayout;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;
import com.mitavex.workflow.OptionItemAdapter;
import com.mitavex.workflow.ProductOptionDetailActivity;
import com.mitavex.workflow.ProductOptionListActivity;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelViewAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 to 9: catalogues, the product options workflow, add to order, and the cart. */
public class ShoppingTest extends MenuTestBase {

    /**
     * Controller of the screen show built last. The next show pauses it, and the re-creation test
     * drives it through destroy itself. It is static because the static helpers use it.
     */
    private static ActivityController<?> front;

    /**
     * Clears the controller after each test, so that the next test's first show does not pause a
     * screen from a finished test.
     */
    @After
    public void forgetScreens() {
        front = null;
    }

    @Test
    public void phoneCatalogueSwitchesGroupsAndItsCardsFlipToDetailsWithPictures() throws Exception {
        CataloguePhoneActivity catalogue = openFromMenu("In-Room Dining", CataloguePhoneActivity.class);
        AdapterView<?> gallery = gallery(catalogue);
        ViewGroup groups = (ViewGroup) catalogue.findViewById(R.id.groupGallery);
        // The catalogue has three groups, and the first card of the first group is checked.
        assertEquals(3, groups.getChildCount());
        assertEquals("Eggs your way", text(gallery.getChildAt(0), R.id.title_textView));

        // The selected card flips to its details, whose pictures open the media viewer.
        settle(300);
        // Reading the selected card needs the gallery to have selected one, which is why the 300
        // ms settle comes first.
        View card = gallery.getSelectedView();
        // The first tap flips the card to child 0 of its switcher, the details side. The second
        // tap further down flips it back to child 1.
        gallery.performItemClick(card, 0, 0);
        ViewSwitcher sides = (ViewSwitcher) card.findViewById(R.id.view_switcher);
        assertEquals(0, sides.getDisplayedChild());
        assertEquals("Two free-range eggs cooked as you like, with sourdough toast.", text(card, R.id.desc_text_view1));
        final ViewGroup pictures = (ViewGroup) card.findViewById(R.id.linear_images);
        waitFor("pictures", () -> pictures.getChildCount() == 3);
        // The menu picture's tile (a map picture comes before it in the product's images) opens the viewer on it.
        ViewGroup menuPicture = (ViewGroup) pictures.getChildAt(2);
        // The tap goes to the last child of the picture tile.
        menuPicture.getChildAt(menuPicture.getChildCount() - 1).performClick();
        MediaActivity media = show(MediaActivity.class, nextStarted(MediaActivity.class));
        // Reads the viewer's private mUrls list. Indexing it with the pager's current item checks
        // that the viewer opened on the tapped picture rather than on the first one.
        List<URL> urls = ReflectionHelpers.getField(media, "mUrls");
        assertEquals(server.baseUrl() + "files/green.png", urls.get(((ViewPager) media.findViewById(R.id.pager)).getCurrentItem()).toString());
        gallery.performItemClick(card, 0, 0);
        assertEquals(1, sides.getDisplayedChild());

        groups.getChildAt(1).performClick();
        // Calls gallery() again on each poll, since the group change may replace the gallery's
        // views.
        waitFor("the group's cards", () -> "Club sandwich".equals(text(gallery(catalogue).getChildAt(0), R.id.title_textView)));
    }

    /** A right-to-left reader sees a product's pictures last first on each opening; its details page builds again when re-created. */
    @Test
    public void phoneProductDetailsKeepTheirPicturesOrderAndBuildAgainWhenReCreated() throws Exception {
        CataloguePhoneActivity catalogue = openFromMenu("In-Room Dining", CataloguePhoneActivity.class);
        // Right-to-left is switched on after the catalogue is open and before any card is opened.
        VHLanguageService.getInstance().getCurrentLanguage().isRTL = true;
        AdapterView<?> gallery = gallery(catalogue);
        settle(300);
        ProductItemView card = (ProductItemView) gallery.getSelectedView();
        final ViewGroup pictures = (ViewGroup) card.findViewById(R.id.linear_images);
        gallery.performItemClick(card, 0, 0);
        waitFor("pictures", () -> pictures.getChildCount() == 3);
        gallery.performItemClick(card, 0, 0);
        // Closes and reopens the details. The wait below still expects three pictures, so
        // reopening must not add them a second time.
        gallery.performItemClick(card, 0, 0); // opened a second time
        waitFor("pictures", () -> pictures.getChildCount() == 3);
        // With three pictures, the tile at index 2 for a left-to-right reader sits at index 0
        // here, because the order is reversed.
        ViewGroup menuPicture = (ViewGroup) pictures.getChildAt(0);
        menuPicture.getChildAt(menuPicture.getChildCount() - 1).performClick();
        MediaActivity media = show(MediaActivity.class, nextStarted(MediaActivity.class));
        List<URL> urls = ReflectionHelpers.getField(media, "mUrls");
        assertEquals(server.baseUrl() + "files/green.png", urls.get(((ViewPager) media.findViewById(R.id.pager)).getCurrentItem()).toString());

        // The system re-creates a details page (after a rotation) with its constructor again.
        IntentHelper.addObjectForKey(card.product, "KEY_PRODUCT");
        IntentHelper.addObjectForKey(ReflectionHelpers.getField(catalogue, "catalogue"), "KEY_CATALOGUE");
        // Two constructions in a row. The second one, which is attached, must still build from the
        // same stored product, as a re-created page would.
        new ProductDetailsFragment();
        ProductDetailsFragment details = new ProductDetailsFragment();
        catalogue.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
        catalogue.getSupportFragmentManager().executePendingTransactions();
        // The fragment's root holds a ProductItemView at child 0, and that view must show the same
        // product as the tapped card.
        assertEquals(card.product, ((ProductItemView) ((ViewGroup) details.getView()).getChildAt(0)).product);
    }

    @Test
    public void phoneTextCatalogueListsEachGroupOnItsPageAndShowsAProductsDetails() throws Exception {
        CataloguePhoneActivity guide = openFromMenu("Hotel Guide", CataloguePhoneActivity.class);
        // Pager pages are built lazily, so the test polls until page 0 exists with more than two
        // rows.
        waitFor("the group's list", () -> list(guide, 0) != null && list(guide, 0).getChildCount() > 2);
        ListView rows = list(guide, 0);
        assertEquals("Gym", text(rows.getChildAt(2), R.id.title_textView));
        // A row tap shows the product's details inside the same screen, and the text layout hides
        // the details' Next button.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        View details = guide.findViewById(R.id.product_details_layout);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Rooftop pool", text(details, R.id.title_textView));
        assertEquals(View.GONE, details.findViewById(R.id.btn_next).getVisibility());

        ((ViewGroup) guide.findViewById(R.id.groupGallery)).getChildAt(1).performClick();
        // Tapping the second group moves the pager to page 1.
        assertEquals(1, ((ViewPager) guide.findViewById(R.id.pager)).getCurrentItem());
        waitFor("the other group's list", () -> list(guide, 1).getChildCount() > 1
                && "Check-out time".equals(text(list(guide, 1).getChildAt(1), R.id.title_textView)));
    }

    /** The product list on a group's page of the phone's text layout. */
    private static ListView list(Activity catalogue, int page) {
        // Returns null while the pager, the page's view or its ListView is missing, so waitFor can
        // poll it. The page's fragment comes from the pager adapter's instantiateItem.
        ViewPager pager = (ViewPager) catalogue.findViewById(R.id.pager);
        View view = pager == null ? null : ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        return view == null ? null : (ListView) find(view, v -> v instanceof ListView);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCatalogueOpensOnItsSplashPageAndItsCardsSlideToTheirDetails() throws Exception {
        CatalogueActivity spa = openFromMenu("Spa", CatalogueActivity.class);
        // The splash page's Continue button sits beside the group's name in the same parent.
        TextView go = (TextView) shown(spa, R.id.btn_continue);
        assertEquals("Palms Spa", text((View) go.getParent(), R.id.txt_group_name));
        assertEquals("Continue", go.getText().toString());
        go.performClick();
        // The splash has gone once the Continue button can no longer be found.
        waitFor("the splash page to go", () -> spa.findViewById(R.id.btn_continue) == null);

        AdapterView<?> gallery = gallery(spa);
        assertEquals("Hot stone massage", text(gallery.getChildAt(0), R.id.title_textView));
        View card = gallery.getSelectedView();
        gallery.performItemClick(card, 0, 0);
        assertEquals(0, ((ViewSwitcher) card.findViewById(R.id.view_switcher)).getDisplayedChild());
        // On a spa card the order button reads "Book".
        assertEquals("Book", text(card, R.id.txt_order1));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTextCatalogueListsAGroupNextToTheDetailsOfTheChosenProduct() throws Exception {
        CatalogueActivity guide = openFromMenu("Hotel Guide", CatalogueActivity.class);
        final ListView rows = (ListView) shown(guide, R.id.list_product);
        final View details = guide.findViewById(R.id.product_details_layout);
        // The tablet's text layout shows the first product's details before any row is tapped.
        waitFor("the first product's details", () -> "Rooftop pool".equals(text(details, R.id.title_textView)));
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        waitFor("the chosen product's details", () -> "Gym".equals(text(details, R.id.title_textView)));

        ((ViewGroup) guide.findViewById(R.id.groupGallery)).getChildAt(1).performClick();
        waitFor("the other group", () -> rows.getChildCount() > 0
                && "Check-out time".equals(text(rows.getChildAt(0), R.id.title_textView)));
    }

    @Test
    public void phoneWorkflowStepsThroughEachOptionAndAddsOneCartLinePerPerson() throws Exception {
        orderFirstCard(openFromMenu("Spa", CataloguePhoneActivity.class));
        ProductOptionDetailActivity steps = show(ProductOptionDetailActivity.class, nextStarted(ProductOptionDetailActivity.class));
        Button next = (Button) steps.findViewById(R.id.workflow_next);
        ViewGroup pager = (ViewGroup) steps.findViewById(R.id.product_option_detail_container);
        // Waits for the controls to settle, since a stepper takes its value in 0.5 s, before
        // checking that Next starts enabled.
        settle(600);
        assertTrue(next.isEnabled());
        next.performClick(); // the day
        next.performClick(); // the time
        settle(600);
        ((WheelView) pager.findViewById(R.id.number_picker)).setCurrentItem(1); // two people
        next.performClick();
        // The required form keeps Next off until its required field has an answer.
        assertFalse(next.isEnabled());
        ((EditText) ((ViewGroup) pager.findViewById(R.id.content)).getChildAt(1)).setText("Ann Lee");
        assertTrue(next.isEnabled());
        next.performClick();

        final CartPhoneActivity cart = show(CartPhoneActivity.class, nextStarted(CartPhoneActivity.class));
        // Two people give two cart lines. Each line holds a stepper value of 1 at option index 2
        // and the form's answer at option index 3.
        assertEquals(2, VHCartService.getInstance().cartItems.size());
        for (VHCartItem line : VHCartService.getInstance().cartItems) {
            assertEquals("Ann Lee", line.mProduct.options.get(3).optionItems.get(0).optionValue);
            assertEquals(1, line.mProduct.options.get(2).stepperValue);
        }
        // The service takes the booking, its phone number left unanswered, once the guest logs in.
        cart.findViewById(R.id.btn_complete_order).performClick();
        logInAtCart(cart);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWorkflowRefusesAMissingChoiceAndAddsTheChosenProductToTheCart() throws Exception {
        final ProductOptionListActivity steps = orderFirstCard(openFromMenu("In-Room Dining", CatalogueActivity.class));
        // A non-null choice at index 2 means the grid has built at least three choices.
        waitFor("the first option's choices", () -> choice(steps, 2) != null);
        steps.findViewById(R.id.workflow_next).performClick();
        // Next with nothing chosen shows an alert with this message and stays on the same step.
        assertEquals("Please choose at least 1.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        choice(steps, 1).performClick();
        steps.findViewById(R.id.workflow_next).performClick();

        // Waiting on the extras' third label tells the test that the grid has moved on to the next
        // option.
        waitFor("the extras", () -> choice(steps, 2) != null && "Mushrooms    £2.00".equals(choice(steps, 2).getText().toString()));
        choice(steps, 0).performClick();
        choice(steps, 1).performClick();
        // The third tap is refused because the option allows two at most.
        choice(steps, 2).performClick(); // two at most
        assertFalse(choice(steps, 2).isSelected());
        steps.findViewById(R.id.workflow_next).performClick();
        nextStarted(CartActivity.class);

        VHCartItem line = VHCartService.getInstance().cartItems.get(0);
        // The text joins the first option's choice (index 1) with the two extras chosen (indexes 0
        // and 1), in that order.
        assertEquals("Poached, Bacon, Avocado", line.selectedOptionsString());
        assertEquals(1800, line.totalCost());
    }

    /** The workflow's screens re-created by the system (after a rotation, or with the app's process). */
    @Test
    public void phoneWorkflowScreensOpenWhenTheSystemReCreatesThem() throws Exception {
        // On a phone the "Order Coffee" tile opens the list screen, which then starts the detail
        // screen.
        openFromMenu("Order Coffee", ProductOptionListActivity.class);
        Intent intent = nextStarted(ProductOptionDetailActivity.class);
        show(ProductOptionDetailActivity.class, intent);
        settle(600);
        Bundle state = new Bundle();
        // Drives the controller through pause, state save, stop and destroy as the system would,
        // then rebuilds the screen from the same intent and the saved Bundle.
        front.pause().saveInstanceState(state).stop().destroy();
        front = Robolectric.buildActivity(ProductOptionDetailActivity.class, intent).setup(state);
        settle(600);
        View pager = ((Activity) front.get()).findViewById(R.id.product_option_detail_container);
        // A number picker inside the rebuilt pager shows that the step was built again.
        assertTrue(pager.findViewById(R.id.number_picker) != null);

        IntentHelper.getObjectForKey("KEY_PRODUCT"); // a new process holds no product
        // With a null intent and no product to show, the list screen must open with an empty list
        // instead of failing.
        ProductOptionListActivity list = show(ProductOptionListActivity.class, null);
        assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getCount());
    }

    /** Built in the 12 o'clock hour (noon, then midnight), the time controls store that hour. */
    @Test
    public void timeControlsKeepTheTwelveOClockHourAndTheirDaysRunIntoTheNextYear() throws Exception {
        selectSite();
        for (int hour : new int[] {12, 0}) {
            // The hotel's clock reads half past the hour.
            long now = System.currentTimeMillis() % (24 * 3600000L);
            // Offset = hour × 3,600,000 + 1,800,000 − now. For example, at 10:15 UTC (now =
            // 36,900,000) and hour 12, the offset is 8,100,000 ms, or 2 h 15 min, so local time is
            // 12:30. The offset may be negative, as it is for hour 0 on most of the day.
            TimeZone zone = new SimpleTimeZone((int) (hour * 3600000L + 1800000L - now), "Hotel");
            VHService.getInstance().hotelDefinition.timeZone = zone;
            for (VHSelectionType type : new VHSelectionType[] {VHSelectionType.VHSelectionTypeTime, VHSelectionType.VHSelectionTypeDateTime}) {
                VHCatalogueOption option = new VHCatalogueOption();
                option.optionType = type;
                // Building the control writes its starting value into option.optionValue as an ISO
                // instant, which is then read back.
                View control = new OptionItemAdapter(RuntimeEnvironment.getApplication(), option, null).getView(0, null, null);
                Calendar stored = Calendar.getInstance(zone);
                stored.setTime(Date.from(Instant.parse(option.optionValue)));
                // The stored hour of day, in the hotel's zone, must be 12 or 0 itself.
                assertEquals(hour, stored.get(Calendar.HOUR_OF_DAY));
                if (type == VHSelectionType.VHSelectionTypeDateTime) {
                    // The day wheel of a control built on 30 December: its third day on is 2 January of the next year.
                    WheelView days = (WheelView) control.findViewById(R.id.day);
                    Calendar december = Calendar.getInstance(zone);
                    december.set(2026, Calendar.DECEMBER, 30);
                    WheelViewAdapter dayAdapter = ReflectionHelpers.getField(days, "adapter");
                    // Swaps in a fixed calendar through the day adapter's private field, so the
                    // wheel's days are counted from a known date near year end.
                    ReflectionHelpers.setField(dayAdapter, "calendar", december);
                    View day = dayAdapter.getItem(3, null, days);
                    assertEquals("Jan 2", text(day, R.id.time2_monthday));
                    assertEquals("Sat", text(day, R.id.time2_weekday));
                }
            }
        }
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
            // Measuring lays the control out, so the year wheel has a row to read.
            control.measure(0, 0);
            // Building the control must leave the held value on the same local date, rather than
            // replacing it with today.
            assertEquals(date[1], Instant.parse(option.optionValue).atZone(VHService.getInstance().hotelDefinition.timeZone.toZoneId())
                    .toLocalDate().toString());
            // The year wheel's first row shows the held year; for the second pair, that is next
            // year.
            assertEquals(date[1].substring(0, 4), text(((ViewGroup) control.findViewById(R.id.year)).getChildAt(0), R.id.text));
        }
    }

    /**
     * A catalogue of a layout the app does not know, whose required product has a choice list without
     * stepper values: it reads, a copy stays required, and a cart line stamps its empty date with now.
     */
    @Test
    public void aCatalogueOfANewLayoutReadsAndItsRequiredProductGoesToTheCart() throws Exception {
        selectSite();
        VHCatalogue catalogue = new VHCatalogue();
        catalogue.updateFromJSONObject(new JSONObject("{\"Id\":\"c\",\"ProductsLayout\":7,\"Groups\":[{\"Id\":\"g\",\"Products\":[{\"Id\":\"p\","
                + "\"IsRequired\":true,\"Images\":[{\"Type\":1,\"ImageURL\":\"t.png\"}],"
                + "\"Options\":[{\"Id\":\"o\",\"Type\":1,\"SpecialInstructions\":\"No nuts\"},{\"Id\":\"d\",\"Type\":5}]}]}]}"));
        // A layout number the app does not know is read as VHProductsLayoutNone instead of
        // failing.
        assertEquals(VHProductsLayout.VHProductsLayoutNone, catalogue.productsLayout);
        // The copy constructor must carry over the required flag and the options.
        VHCatalogueProduct product = new VHCatalogueProduct(catalogue.groups.get(0).products.get(0));
        assertTrue(product.isRequired);
        assertEquals("o", product.options.get(0).id);
        assertEquals("No nuts", product.options.get(0).specialInstructions);
        // A thumbnail alone gives the card no media.
        assertTrue(product.mediaUrls().isEmpty());

        VHCatalogueOption date = product.options.get(1);
        assertEquals(VHSelectionType.VHSelectionTypeDate, date.optionType);
        // Called only for its side effect, which stamps the empty date option with the current
        // time.
        new VHCartItem(product).selectedOptionsString();
        // Within 60 s of now. The message argument prints the stored value if this fails.
        assertTrue(date.optionValue, Math.abs(Instant.parse(date.optionValue).toEpochMilli() - System.currentTimeMillis()) < 60000);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void addToOrderItemFindsItsProductInTheCatalogueAndStartsItsWorkflow() throws Exception {
        ProductOptionListActivity steps = openFromMenu("Order Coffee", ProductOptionListActivity.class);
        // On a tablet the tile opens the workflow directly, with the product found in the In-Room
        // Dining catalogue.
        assertEquals("Pot of coffee", steps.getCurrentProduct().getName());
        assertEquals("In-Room Dining", steps.getCurrentProduct().catalogue.getName());
        ListView options = (ListView) steps.findViewById(android.R.id.list);
        waitFor("the options", () -> options.getChildCount() == 2);
        assertEquals("Milk", ((TextView) options.getChildAt(1)).getText().toString());
    }

    @Test
    public void phoneCartTakesTheOrderOptionsAsksAGuestToLogInAndPlacesTheOrder() throws Exception {
        openFromMenu("Order Coffee", ProductOptionListActivity.class);
        ProductOptionDetailActivity steps = show(ProductOptionDetailActivity.class, nextStarted(ProductOptionDetailActivity.class));
        settle(600);
        // Three cups: the wheel dragged up by two of its rows.
        WheelView cups = (WheelView) steps.findViewById(R.id.product_option_detail_container).findViewById(R.id.number_picker);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Eleven steps of a drag from the wheel's centre, each 50 ms apart, every move a fifth
            // of a row higher. At i = 10 the finger is 10 × row / 5 = 2 rows up; a 50 px row gives
            // 100 px. The UP event keeps that place because of min(i, 10).
            float y = cups.getHeight() / 2f - Math.min(i, 10) * cups.getChildAt(0).getHeight() / 5f;
            // The UP event comes 500 ms later than its step, so the wheel sees a slow release and
            // no fling.
            cups.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i + (i == 11 ? 500 : 0), action, 10, y, 0));
        }
        // Lets the wheel finish scrolling and store three cups before Next is pressed.
        settle(1200);
        steps.findViewById(R.id.workflow_next).performClick();
        final View pager = steps.findViewById(R.id.product_option_detail_container);
        // Matches by prefix, because the label also carries the choice's price.
        Predicate<View> oatMilk = v -> v instanceof Button && ((Button) v).getText().toString().startsWith("Oat milk");
        waitFor("the milk choices", () -> find(pager, oatMilk) != null);
        find(pager, oatMilk).performClick();
        steps.findViewById(R.id.workflow_next).performClick();

        final CartPhoneActivity cart = show(CartPhoneActivity.class, nextStarted(CartPhoneActivity.class));
        View row = ((ViewGroup) cart.findViewById(R.id.cart_table)).getChildAt(0);
        assertEquals("Pot of coffee", text(row, R.id.txt_product_name));
        assertEquals("3, Oat milk", text(row, R.id.txt_product_options));
        assertEquals("£4.50", text(row, R.id.txt_price));
        assertEquals("£0.50", text(row, R.id.txt_options_price));
        // The total is the line price plus the options price: £4.50 + £0.50 = £5.00.
        assertEquals("£5.00", text(cart, R.id.txt_top_price));

        // The catalogue's own options: when to deliver, how many guests, special requests.
        Button next = (Button) cart.findViewById(R.id.btn_complete_order);
        next.performClick();
        // The wheels, hidden while "now" is chosen, turn under a swipe but leave "now" stored.
        VHCatalogueOption when = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue.options.get(0);
        String now = when.optionValue;
        WheelView hour = (WheelView) shown(cart, R.id.hour);
        // An animated turn of two rows. While "now" is chosen, the turn must not touch the stored
        // value.
        hour.setCurrentItem(hour.getCurrentItem() + 2, true);
        settle(600);
        assertEquals(now, when.optionValue);
        shown(cart, R.id.btn_later).performClick();
        next.performClick();
        ((WheelView) shown(cart, R.id.number_picker)).setCurrentItem(1); // two guests
        settle(600);
        next.performClick();
        ((EditText) shown(cart, R.id.control_edittext)).setText("No sugar");
        next.performClick();

        // A guest's order is refused: the login form shows, and the order goes through after it.
        logInAtCart(cart);
        // Placing the order empties the cart.
        assertTrue(VHCartService.getInstance().cartItems.isEmpty());

        final List<VHNotification> requests = new ArrayList<VHNotification>();
        // Fetches the notifications asynchronously and keeps only those that carry an order
        // request.
        VHService.getInstance().fetchNotifications(new Block() {
            @Override
            public void successBlock(Object data) {
                for (VHNotification notification : (List<VHNotification>) data) {
                    if (notification.notificationRequest != null) {
                        requests.add(notification);
                    }
                }
            }

            @Override
            public void failureBlock(Object data) {
            }
        });
        waitFor("the new request", () -> !requests.isEmpty());
        assertEquals("In-room dining order - Pending", requests.get(0).notificationRequest.titleForNotification());
        assertEquals("Pot of coffee", requests.get(0).notificationRequest.notificationOrderItems.get(0).getName());
        // Three catalogue options were answered. The item keeps its stepper value of 3 cups, and
        // the guests option (index 1) keeps 2.
        assertEquals(3, requests.get(0).notificationRequest.orderOptions.size());
        assertEquals(3, requests.get(0).notificationRequest.notificationOrderItems.get(0).options.get(0).stepperValue);
        assertEquals(2, requests.get(0).notificationRequest.orderOptions.get(1).stepperValue);

        // After the order, the same button leads back to the menu.
        next.performClick();
        nextStarted(MenuActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCartDeletesAndEditsItsLinesAndPlacesTheOrder() throws Exception {
        final ProductOptionListActivity steps = orderFirstCard(openFromMenu("Hotel Services", CatalogueActivity.class));
        waitFor("the choices", () -> choice(steps, 1) != null);
        choice(steps, 1).performClick(); // same day
        steps.findViewById(R.id.workflow_next).performClick();
        ((WheelView) shown(steps, R.id.number_picker)).setCurrentItem(1); // two bags, a line each
        steps.findViewById(R.id.workflow_next).performClick();

        CartActivity cart = show(CartActivity.class, nextStarted(CartActivity.class));
        ViewGroup table = (ViewGroup) cart.findViewById(R.id.cart_table);
        // The table holds a divider, a row, a divider, a row and a divider, so the rows are
        // children 1 and 3.
        assertEquals(2 * 2 + 1, table.getChildCount()); // rows between dividers
        assertEquals("Same day, 1", text(table.getChildAt(1), R.id.txt_product_options));
        assertEquals("£34.00", text(cart, R.id.txt_cart_total_price_cost));
        table.getChildAt(3).findViewById(R.id.btn_delete_cart_item).performClick();
        // Confirms the deletion with the dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertEquals(1, VHCartService.getInstance().cartItems.size());
        // One line is left: a divider, a row and a divider.
        assertEquals(3, table.getChildCount());

        // Edit goes back into the workflow with the line's own choices, and back to the cart.
        table.getChildAt(1).findViewById(R.id.btn_edit_cart_item).performClick();
        final ProductOptionListActivity edit = show(ProductOptionListActivity.class, nextStarted(ProductOptionListActivity.class));
        // Editing preselects the line's own choice at index 1, and the test waits until that
        // choice shows as selected.
        waitFor("the line's choices", () -> choice(edit, 1) != null && choice(edit, 1).isSelected());
        choice(edit, 0).performClick(); // next day
        edit.findViewById(R.id.workflow_next).performClick();
        shown(edit, R.id.number_picker);
        edit.findViewById(R.id.workflow_next).performClick();
        CartActivity edited = show(CartActivity.class, nextStarted(CartActivity.class));
        assertEquals(1, VHCartService.getInstance().cartItems.size());
        assertEquals("Next day, 1", text(edited, R.id.txt_product_options));
        assertEquals("£12.00", text(edited, R.id.txt_cart_total_price_cost));

        // The first press shows the login form. After logging in, a second press leads to the
        // menu.
        edited.findViewById(R.id.btn_complete_order).performClick();
        logInAtCart(edited);
        edited.findViewById(R.id.btn_complete_order).performClick();
        nextStarted(MenuActivity.class);
    }

    /**
     * Builds the screen the app started, pausing the one it leaves as a device does (a paused
     * screen stops observing the user, for one).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        // Pauses the screen being left first, so it stops reacting as a covered screen would.
        if (front != null) {
            front.pause();
        }
        // setup() takes the new screen through create, start, resume and visible.
        front = Robolectric.buildActivity(type, intent).setup();
        // Runs the main looper's queued tasks, so work the screen posted while starting is done
        // before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) front.get();
    }

    /** Opens the Menu, taps its tile of that name and returns the screen the tile opens. */
    private static <T extends Activity> T openFromMenu(String name, Class<T> screen) throws Exception {
        // selectSite() supplies the welcome screen's intent with a site chosen. Every screen here
        // is built through show, so front always tracks the screen in front.
        show(WelcomeActivity.class, selectSite()).findViewById(R.id.continueButton).performClick();
        tapTile(show(MenuActivity.class, nextStarted(MenuActivity.class)), name);
        return show(screen, nextStarted(screen));
    }

    /** Logs the guest Smith in on the login form that the cart shows for a refused order; the order then goes through. */
    private static void logInAtCart(Activity cart) throws Exception {
        ((EditText) shown(cart, R.id.edit_lastname)).setText("Smith");
        ((EditText) cart.findViewById(R.id.edit_code)).setText("4821");
        // Submits the form. The order goes through once the completion text appears.
        cart.findViewById(R.id.btn_complete_order).performClick();
        shown(cart, R.id.txt_cart_order_complete);
    }

    private static AdapterView<?> gallery(final Activity catalogue) throws Exception {
        // Cards are added asynchronously, so the wait lasts until the gallery exists and has at
        // least one child.
        waitFor("product cards", () -> catalogue.findViewById(R.id.gallery) != null
                && ((ViewGroup) catalogue.findViewById(R.id.gallery)).getChildCount() > 0);
        return (AdapterView<?>) catalogue.findViewById(R.id.gallery);
    }

    /** Taps the order button of the catalogue's first card and returns the workflow's first screen. */
    private static ProductOptionListActivity orderFirstCard(Activity catalogue) throws Exception {
        View card = gallery(catalogue).getChildAt(0);
        settle(1100);
        card.findViewById(R.id.btn_add_to_cart).performClick();
        return show(ProductOptionListActivity.class, nextStarted(ProductOptionListActivity.class));
    }

    /** A choice of the option that the tablet's workflow shows. */
    private static Button choice(Activity steps, int index) {
        // Returns null until the grid has a row at that index, so callers can poll it with
        // waitFor.
        GridView grid = (GridView) steps.findViewById(R.id.product_option_detail_container).findViewById(R.id.grid_options);
        return grid == null || grid.getChildCount() <= index ? null : (Button) grid.getChildAt(index).findViewById(R.id.choice_button);
    }

    /** The view once the screen shows it, and after the controls settle (a stepper takes its value in 0.5 s). */
    private static View shown(final Activity screen, final int id) throws Exception {
        // The view may appear only after asynchronous work, and the settle that follows gives
        // steppers their 0.5 s to take their value.
        waitFor("view " + id, () -> screen.findViewById(id) != null);
        settle(600);
        return screen.findViewById(id);
    }
}
