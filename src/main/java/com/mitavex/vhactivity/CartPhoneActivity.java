/*
 * Runs the phone cart and checkout screen. It shows the cart summary, then steps through one grid
 * page per catalogue option, places the order, shows a login form if placing fails, and ends on a
 * completion page. Every page is swapped into one center layout. The back and next buttons move an
 * index through a list of prebuilt pages: entry 0 is the cart table and entry k is the page for
 * option k-1. The catalogue is read from the first cart item, so most paths need a non-empty cart.
 * Option adapters report selection changes through the mandatory-fields listener methods, which
 * enable next and recompute the top price.
 */
package com.mitavex.vhactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.cartservice.VHCartItem;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhlisteners.VHMandatoryFieldsListener;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;
import com.mitavex.workflow.OptionItemAdapter;
import com.mitavex.workflow.VHOrder;

import java.util.ArrayList;

public class CartPhoneActivity extends VHActivity implements VHMandatoryFieldsListener {
    //region Constants
    private final String TAG_CLOSE = "CLOSE";
    /**
     * Both tags are stored on the next button so that a press past the last page can tell whether
     * to submit the login form or leave the screen.
     */
    private final String TAG_LOGIN = "LOGIN";
    //endregion

    //region Variables
    private Context mContext;
    /**
     * Pages built once in onCreate: index 0 is the cart table layout and each later index holds
     * the grid for the option at index minus one, in catalogue order.
     */
    private ArrayList<ViewGroup> checkoutViews = new ArrayList<>();
    /**
     * Row container inside the cart table page; populateTable clears and refills it, so it must be
     * assigned by loadCartTable first.
     */
    private LinearLayout table;
    Button btnNext;
    Button btnPrev;
    /**
     * Found and wired in loadCartTable; the navigation methods change its visibility, so
     * loadCartTable must run before either of them.
     */
    private Button editOrderButton;
    TextView topPriceTextView;
    RelativeLayout centerLayout;
    /**
     * Both login inputs are assigned only when loadLoginWindow inflates the form, and
     * loginAndPlaceOrder reads them afterwards.
     */
    private EditText lastNameEditText;
    private EditText codeEditText;
    /**
     * When true, cart rows show edit and delete buttons instead of options and prices; editPressed
     * flips it.
     */
    private boolean editing;
    //endregion

    //region Private Variables
    private int currentViewIndex = 0;
    //endregion

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the screen with the current item count; the get(0) that follows also assumes at
        // least one item.
        VHService.getInstance().sendScreen("Cart : count: " + VHCartService.getInstance().cartItems.size());

        VHCatalogueProduct mProduct = VHCartService.getInstance().cartItems.get(0).mProduct;
        setContentView(R.layout.activity_cart);

        mContext = this;
        centerLayout = (RelativeLayout) findViewById(R.id.cart_center);

        btnPrev = (Button) findViewById(R.id.btn_continue_shopping);
        btnPrev.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevButtonPressed();
            }
        });

        // Button backgrounds come from the current hotel theme, so back and forward styling
        // follows the active theme.
        btnPrev.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getBackButtonBackground());

        btnNext = (Button) findViewById(R.id.btn_complete_order);
        btnNext.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonPressed();
            }
        });

        btnNext.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());

        // Pages must exist before loadCartTable, which shows checkoutViews.get(0).
        createViewsForCatalogOptions();
        VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        // Both branches load the cart table first because it assigns editOrderButton, the table
        // and the price view that nextButtonPressed uses. When confirmation is off, the immediate
        // next press skips the summary and opens the first option page, or places the order at
        // once if the catalogue has no options.
        if (catalogue.confirmationEnabled) {
            loadCartTable();
        } else {
            loadCartTable();
            nextButtonPressed();
        }
    }
    //endregion

    //region Private Methods

    void createViewsForCatalogOptions() {
        //Add main view
        RelativeLayout mainViewLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cart_main_view, null);
        // Each page fills the center layout; the pages are not attached until a navigation method
        // adds one.
        mainViewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        checkoutViews.add(mainViewLayout);
        VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        ArrayList<VHCatalogueOption> options = catalogue.options;
        // The same gravity is applied to every question label so text follows the language
        // direction.
        int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
        //Create a view for each VHCatalogueOption
        for(VHCatalogueOption option : options) {
            String questionString = option.getShortDescription();
            RelativeLayout gridRelativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cart_grid, null);
            gridRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView questionTextView = (TextView) gridRelativeLayout.findViewById(R.id.cart_option_question);
            questionTextView.setText(questionString);
            questionTextView.setGravity(gravAlignment);

            //Grid populated with VHCatalogueOptionItems
            GridView gridView = (GridView) gridRelativeLayout.findViewById(R.id.cart_grid_options);
            //If optionType is single then number of columns is 2
            //If optionType is multiple then number of columns is 2
            //Otherwise number of columns is 1
            VHSelectionType optionType = option.optionType;
            // Single and multiple choice grids use two columns and every other selection type uses
            // one; the comment above says this more loosely.
            switch (optionType) {
                case VHSelectionTypeSingle:
                case VHSelectionTypeMultiple:
                    gridView.setNumColumns(2);
                    break;
                default:
                    gridView.setNumColumns(1);
                    break;
            }

            // The activity is passed both as context and as the listener, so adapter selections
            // call back into valueChanged and update.
            gridView.setAdapter(new OptionItemAdapter(this,option,this));
            checkoutViews.add(gridRelativeLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // With no cart items, there is nothing to return to on this screen, so the menu opens
        // instead of default back handling.
        if ( VHCartService.getInstance().cartItems == null || VHCartService.getInstance().cartItems.size() <= 0) {
            VHIntentService.loadMenuActivity(mContext);
        }
        else {
            VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
            // When the catalogue has no persistent cart, leaving discards the order. The event is
            // sent before clear() so it still sees the items and total.
            if (!catalogue.cartEnabled) {
                VHService.getInstance().sendEvent("ORDER", "ClearOrder-MenuPress", VHCartService.getInstance().printCartItems(), (long) VHCartService.getInstance().totalCost);
                VHCartService.getInstance().clear();
            }
            super.onBackPressed();
        }
    }

    void prevButtonPressed() {
        // Worked example with two options, where checkoutViews has 3 entries: back from index 2
        // shows option 0 at index 1, back to 0 shows the cart table or closes, and back to -1
        // leaves the screen.
        currentViewIndex--;
        if ( currentViewIndex < 0 ) {
            //Coming backward on first order => its like request cancelled
            if ( VHCartService.getInstance().cartItems.size() > 0) {
                VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
                // With a persistent cart, the items are kept and the activity finishes; otherwise
                // onBackPressed clears them before leaving.
                if (catalogue.cartEnabled) {
                    continueShopping();
                    editOrderButton.setVisibility(View.GONE);
                }
                else {
                    onBackPressed();
                }
            }
            else {
                onBackPressed();
            }
        }
        else if (currentViewIndex == 0)
        {
            //Coming backward on first order
            VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
            // With confirmation on, index 0 is the cart summary, so it is rebuilt and editing is
            // offered again.
            if (catalogue.confirmationEnabled) {
                loadCartTable();
                editOrderButton.setVisibility(View.VISIBLE);
            }
            else {
                //Continue shopping closes the cart
                continueShopping();
            }
        }
        else
        {
            //Coming backward from order1-(n+1)
            editOrderButton.setVisibility(View.GONE);
            setControlButtonTexts("BACK","NEXT");
            centerLayout.removeAllViews();
            // Page currentViewIndex belongs to option currentViewIndex - 1, which is why the
            // enable check below uses that option.
            RelativeLayout gridRelativeLayout = (RelativeLayout) checkoutViews.get(currentViewIndex);
            centerLayout.addView(gridRelativeLayout);
            //Enable next according to the selection of the shown option
            valueChanged(null, OptionItemAdapter.isNextEnabled(VHCartService.getInstance().cartItems.get(0).mProduct.catalogue.options.get(currentViewIndex - 1)));
        }
    }
    /**
     * Moves forward one page, checking the option page being left. Worked example with two options
     * (size 3): 0→1 checks nothing and shows option 0; 1→2 checks option 0 and shows option 1; 2→3
     * checks option 1 and places the order. Any later press gives 4, which runs the login or close
     * action stored in the button tag, and the index is then clamped back to 3.
     */
    void nextButtonPressed() {
        //If coming forward from cart edit page then hide the edit button
        editOrderButton.setVisibility(View.GONE);

        //Move to next item
        currentViewIndex++;
        // Reaching size itself still passes this check, so the last option gets validated before
        // placeOrder runs.
        if (currentViewIndex <= checkoutViews.size()) {
            //Validate the selection of the option we are leaving
            int selectedCount = 0;
            // After the increment, the page just left has index currentViewIndex - 1, and its
            // option is at currentViewIndex - 2. Leaving the cart table (new index 1) gives -1, so
            // nothing is checked.
            if ((currentViewIndex - 2) >= 0) {
                VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
                VHCatalogueOption option = catalogue.options.get(currentViewIndex - 2);
                for (VHCatalogueOptionItem optionItem : option.optionItems) {
                    VHService.log(optionItem.getName() + ": ----isSelected:" + optionItem.isSelected);
                    if (optionItem.isSelected) {
                        selectedCount++;
                    }
                }
                VHService.log("selectedCount=" + selectedCount);
                VHService.log("isRequired=" + option.isRequired);
                VHService.log("type=" + option.optionType);
                // Multiple choice needs at least minValue selected items. Single choice needs one
                // item only when the option is required. Other types are not checked here.
                if ((selectedCount < option.minValue && option.optionType == VHSelectionType.VHSelectionTypeMultiple) ||
                        ((option.optionType == VHSelectionType.VHSelectionTypeSingle) && (selectedCount < 1) && option.isRequired)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The message fills its %i placeholder with the count needed, which is 1 for
                    // single choice. For example, minValue 2 reads as 2.
                    int messageValue = (option.optionType == VHSelectionType.VHSelectionTypeSingle) ? 1 : option.minValue;
                    builder.setMessage(VHLanguageService.getInstance().stringForKey("PRODUCT_OPTION_LIST_VALIDATION_ERROR").replace("%i", "" + messageValue))
                            .setPositiveButton(VHLanguageService.getInstance().stringForKey("OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Do nothing...
                                }
                            })
                            .show();

                    // Undoing the increment keeps the user on the same option page after the
                    // dialog is dismissed.
                    currentViewIndex--;
                    return;
                }

            }

            if ((currentViewIndex) == checkoutViews.size()) {
                //Coming forward on last item => place order
                placeOrder();
            } else {
                //Moving forward from order1-order(n)
                setControlButtonTexts("BACK","NEXT");
                centerLayout.removeAllViews();
                RelativeLayout gridRelativeLayout = (RelativeLayout) checkoutViews.get(currentViewIndex);
                centerLayout.addView(gridRelativeLayout);
                //Enable next according to the selection of the shown option
                valueChanged(null, OptionItemAdapter.isNextEnabled(VHCartService.getInstance().cartItems.get(0).mProduct.catalogue.options.get(currentViewIndex - 1)));
            }
        } else {
            // Tags are compared by reference, which works because the button only ever receives
            // these same constant instances.
            if (btnNext.getTag() == TAG_LOGIN) {
                loginAndPlaceOrder();
            } else if (btnNext.getTag() == TAG_CLOSE) {
                backToHome();
            }
        }
        // Keeps the index at size so that a later back press returns to the last option page.
        if ( currentViewIndex > checkoutViews.size() ) {
            currentViewIndex = checkoutViews.size();
        }
    }

    /**
     * Shows the success page after the server accepts the order. The next button turns into a
     * close action and back is hidden, so the finished order cannot be revisited.
     */
    void loadOrderCompleteWindow() {
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext.setText(VHLanguageService.getInstance().stringForKey("CLOSE"));

        centerLayout.removeAllViews();
        RelativeLayout orderCompleteLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cart_order_complete, null);
        orderCompleteLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView orderCompleTextViewHeader = (TextView) orderCompleteLayout.findViewById(R.id.txt_cart_order_complete_header);
        orderCompleTextViewHeader.setText(VHLanguageService.getInstance().stringForKey("BOOKING_SUBMIT_TITLE_SUCCESS"));
        orderCompleTextViewHeader.setGravity(VHLanguageService.getInstance().getGravityAlignment());

        TextView orderCompleTextView = (TextView) orderCompleteLayout.findViewById(R.id.txt_cart_order_complete);
        String successDescription = VHLanguageService.getInstance().stringForKey("BOOKING_SUBMIT_DESCRIPTION_SUCCESS");
        //Following for debug if we dont see the right characters
        System.out.println("printing out unicode");
        for (int i=0; i<successDescription.length(); i++) {
            String hexCode = Integer.toHexString(successDescription.codePointAt(i)).toUpperCase();
            String hexCodeWithAllLeadingZeros = "0000"+hexCode;
            String hexCodeWithLeadingZeros = hexCodeWithAllLeadingZeros.substring(hexCodeWithAllLeadingZeros.length() - 4);
            System.out.print("\\u" + hexCodeWithLeadingZeros);
        }

        orderCompleTextView.setText(successDescription);
        orderCompleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
        centerLayout.addView(orderCompleteLayout);

        // Logs the order with the item list and the totalCost set by loadCartTable or update. It
        // must come before clear(), which empties both.
        VHService.getInstance().sendEvent("ORDER", "PlaceOrder", VHCartService.getInstance().printCartItems(), (long) VHCartService.getInstance().totalCost);

        VHCartService.getInstance().clear();
        // With this tag, the next press past the end (index size+1) calls backToHome.
        btnNext.setTag(TAG_CLOSE);
        // Shared flag set on the service singleton to record that an order was completed in this
        // session.
        VHService.getInstance().newOrderPlaced = true;
    }
    /**
     * Submits an order built from the first item's catalogue. Success goes to the completion page.
     * Every failure, whatever its data, goes to the login form, whose next button then retries
     * through loginAndPlaceOrder.
     */
    void placeOrder() {

        showTransLoading("Placing order");
        VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        VHOrder order = new VHOrder(catalogue);
        VHService.getInstance().placeOrder(order, new Block() {
            @Override
            public void successBlock(Object data) {
                VHService.log("Order Placed response:" + data);
                // The loading overlay is hidden in both callbacks before the page changes.
                hideLoading();
                loadOrderCompleteWindow();
            }

            @Override
            public void failureBlock(Object data) {
                VHService.log("Error Placing Order. Data:" + data);
                hideLoading();
                loadLoginWindow();
            }
        });
    }

    /**
     * Reads the fields that loadLoginWindow assigned and logs in. Success places the order again.
     * Failure shows a toast and leaves the login form and its LOGIN tag in place, so the user can
     * retry.
     */
    void loginAndPlaceOrder() {
        showTransLoading("Logging in..");
        String lastName = lastNameEditText.getText().toString();
        String code = codeEditText.getText().toString();
        VHService.getInstance().loginWithLastName(lastName, code, new Block() {
            @Override
            public void successBlock(Object data) {
                VHService.log("Login Success:" + data);
                placeOrder();
            }

            @Override
            public void failureBlock(Object data) {
                hideLoading();
                VHService.log("Login Failure:" + data);
                Toast.makeText(mContext,VHLanguageService.getInstance().stringForKey("AUTHORISATION_FAILED_MESSAGE"),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Both arguments are language keys, not display text; each is resolved through the language
     * service.
     */
    void setControlButtonTexts(String prevButtonText, String nextButtonText) {
        btnPrev.setText(VHLanguageService.getInstance().stringForKey(prevButtonText));
        btnNext.setText(VHLanguageService.getInstance().stringForKey(nextButtonText));
    }

    //Load Login window
    public void loadLoginWindow() {
        // On this page the back button reads CANCEL and runs prevButtonPressed, which returns to
        // the last option page or the cart.
        setControlButtonTexts("CANCEL","ONLINE_LOGIN");

        centerLayout.removeAllViews();

        RelativeLayout loginLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cart_login_view, null);
        loginLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView subTitleTextView = (TextView) loginLayout.findViewById(R.id.txt_cart_login_subtitle);
        TextView lastNameTextView = (TextView) loginLayout.findViewById(R.id.txt_lastname);
        TextView codeTextView = (TextView) loginLayout.findViewById(R.id.txt_code);

        subTitleTextView.setText(VHLanguageService.getInstance().stringForKey("ONLINE_LOGIN_MESSAGE"));
        lastNameTextView.setText(VHLanguageService.getInstance().stringForKey("LOGIN_LAST_NAME"));
        codeTextView.setText(VHLanguageService.getInstance().stringForKey("LOGIN_CONFIRMATION_CODE"));

        int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
        subTitleTextView.setGravity(gravAlignment);
        lastNameTextView.setGravity(gravAlignment);
        codeTextView.setGravity(gravAlignment);

        lastNameEditText = (EditText) loginLayout.findViewById(R.id.edit_lastname);
        codeEditText = (EditText) loginLayout.findViewById(R.id.edit_code);

        // Each input gets the language-dependent parent-alignment rule so it sits on the
        // reading-start side.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastNameEditText.getLayoutParams();
        params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
        lastNameEditText.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) codeEditText.getLayoutParams();
        params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
        codeEditText.setLayoutParams(params);

        centerLayout.addView(loginLayout);

        // Marks the next button so that the press past the end runs loginAndPlaceOrder instead of
        // closing.
        btnNext.setTag(TAG_LOGIN);

    }

    /**
     * Shows page 0 and fills the summary: rows, the total with the service fee, the header texts,
     * and the edit button. With a persistent cart, back reads as a continue label; otherwise it
     * reads CANCEL.
     */
    public void loadCartTable() {
        final VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;

        if (catalogue.cartEnabled) {
            setControlButtonTexts("BOOKING_ITEM_ADDED_CONTINUE","BOOKING_CONFIRM_ORDER");
        } else {
            setControlButtonTexts("CANCEL","BOOKING_CONFIRM_ORDER");
        }

        centerLayout.removeAllViews();
        RelativeLayout mainViewLayout = (RelativeLayout) checkoutViews.get(0);
        centerLayout.addView(mainViewLayout);

            // The table reference is refreshed here, so later populateTable calls from editPressed
            // act on this page.
            table = (LinearLayout) mainViewLayout.findViewById(R.id.cart_table);
            populateTable();

            //Calculate price
            int deliveryCost = VHCartService.getInstance().serviceFee();
            // Total is the sum of each item's totalCost plus the service fee. For example, items
            // of 1200 and 800 with a fee of 300 give 2300, shown as the price of 2300 followed by
            // the fee label and the price of 300 in parentheses.
            int totalAmount = 0;
            for (VHCartItem item : VHCartService.getInstance().cartItems) {
                totalAmount += item.totalCost();
            }
            totalAmount += deliveryCost;
            topPriceTextView = (TextView) findViewById(R.id.txt_top_price);
            if (deliveryCost > 0) {
                String delivertyCostString = VHCurrencyService.getPriceString(deliveryCost);
                String bookingString = VHLanguageService.getInstance().stringForKey("DELIVERY_FEE");
                String pricesString = VHCurrencyService.getPriceString(totalAmount) + " ( " + bookingString + ": " + delivertyCostString + " )";
                topPriceTextView.setText(pricesString);
            } else {
                topPriceTextView.setText(VHCurrencyService.getPriceString(totalAmount));
            }
            topPriceTextView.setTypeface(VHFontManager.aileronLight);

            // Stored on the cart service because the order event in loadOrderCompleteWindow reads
            // it from there.
            VHCartService.getInstance().totalCost = totalAmount;

            TextView topTextView = (TextView) findViewById(R.id.txt_top_title);
            topTextView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_SHOPPING_BASKET"));
            topTextView.setTypeface(VHFontManager.aileronLight);


            editOrderButton = (Button) findViewById(R.id.btn_edit_order);
            editOrderButton.setText(VHLanguageService.getInstance().stringForKey("CART_EDIT_CHANGE_TITLE"));

            // A new listener replaces the old one each time the table is reloaded, so repeated
            // loads do not stack handlers.
            editOrderButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPressed();
                }
            });

            int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
            topTextView.setGravity(gravAlignment);
            topPriceTextView.setGravity(gravAlignment);

            // Title and price both get the reading-start parent-alignment rule from the language
            // service.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topTextView.getLayoutParams();
            params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
            topTextView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) topPriceTextView.getLayoutParams();
            params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
            topPriceTextView.setLayoutParams(params);

            //If locale definition is language direction right to left then we should align editButton to left else datchback
            params = (RelativeLayout.LayoutParams) editOrderButton.getLayoutParams();
            params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
            editOrderButton.setLayoutParams(params);
    }

    /**
     * Leaves the checkout. Items are kept only when the catalogue has a persistent cart; the null
     * and empty checks let this run even after the cart was emptied.
     */
    void continueShopping() {
        if ( VHCartService.getInstance().cartItems != null && VHCartService.getInstance().cartItems.size() > 0) {
            VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
            if (!catalogue.cartEnabled) {
                VHCartService.getInstance().clear();
            }
        }
        finish();
    }

    void backToHome() {
        VHIntentService.loadMenuActivity(this);
    }

    /**
     * Toggles between the view and edit layouts of the rows and updates the button label to match;
     * only the table is rebuilt, not the whole page.
     */
    private void editPressed() {
        if (!editing) {
            editing = true;
            editOrderButton.setText(VHLanguageService.getInstance().stringForKey("CART_EDIT_COMPLETE_TITLE"));
        } else {
            editing = false;
            editOrderButton.setText(VHLanguageService.getInstance().stringForKey("CART_EDIT_CHANGE_TITLE"));
        }

        populateTable();
    }

    /**
     * Rebuilds every row from the current cart items, each followed by a one-pixel divider. If the
     * service fee is positive, a fee row without buttons is added at the end.
     */
    private void populateTable() {
        table.removeAllViews();
        for (final VHCartItem item : VHCartService.getInstance().cartItems) {
            // Inflate your row "template" and fill out the fields.
            LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cart_table_row, null);
            TextView productName = (TextView) row.findViewById(R.id.txt_product_name);
            TextView productOptions = (TextView) row.findViewById(R.id.txt_product_options);
            TextView productPrice = (TextView) row.findViewById(R.id.txt_price);
            TextView productOptionsPrice = (TextView) row.findViewById(R.id.txt_options_price);
            ImageButton editButton = (ImageButton) row.findViewById(R.id.btn_edit_cart_item);
            ImageButton deleteButton = (ImageButton) row.findViewById(R.id.btn_delete_cart_item);

            productName.setText(item.mProduct.getName());

            if (!editing) {
                productOptions.setVisibility(View.VISIBLE);
                productPrice.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);

                productOptions.setText(item.selectedOptionsString());
                productPrice.setText(VHCurrencyService.getPriceString(item.totalCost()));

                productPrice.setText(VHCurrencyService.getPriceString(item.mProduct.amountInCents));

                // An item with an empty options string hides both the options line and its extra
                // price; otherwise additionalCost is shown beside the options.
                if (item.selectedOptionsString().length() > 0) {
                    //If options are selected then show them with their price.
                    productOptions.setVisibility(View.VISIBLE);
                    productOptionsPrice.setVisibility(View.VISIBLE);
                    productOptions.setText(item.selectedOptionsString());
                    productOptionsPrice.setText(VHCurrencyService.getPriceString(item.additionalCost()));
                } else {
                    productOptions.setVisibility(View.GONE);
                    productOptionsPrice.setVisibility(View.GONE);
                }


            } else {
                //If editing then show edit and delete buttons else show name + selected options + price
                productOptions.setVisibility(View.GONE);
                productPrice.setVisibility(View.GONE);

                // Items whose product has no options get INVISIBLE rather than GONE, so the delete
                // buttons stay lined up across rows.
                if (item.mProduct.options.size() == 0) {
                    editButton.setVisibility(View.INVISIBLE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }

                deleteButton.setVisibility(View.VISIBLE);
                productOptionsPrice.setVisibility(View.GONE);

                // The row's item rides on the button tag, and the listener reads it back from the
                // clicked view.
                deleteButton.setTag(item);
                deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final VHCartItem item = (VHCartItem) view.getTag();

                        AlertDialog.Builder builder = new AlertDialog.Builder(CartPhoneActivity.this);
                        builder.setMessage(VHLanguageService.getInstance().stringForKey("BOOKING_BASKET_ITEM_DELETE_CONFIRM_MESSAGE"))
                                .setPositiveButton(VHLanguageService.getInstance().stringForKey("CANCEL"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Do nothing...
                                    }
                                })
                                .setNegativeButton(VHLanguageService.getInstance().stringForKey("BOOKING_BASKET_ITEM_REMOVE"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        VHCartService.getInstance().removeProductFromCart(item);

                                        // Removing the last item closes the screen, because every
                                        // other path reads cartItems.get(0).
                                        if (VHCartService.getInstance().cartItems.size() > 0) {
                                            loadCartTable();
                                        } else {
                                            finish();
                                        }
                                    }
                                })
                                .show();
                    }
                });

                editButton.setTag(item);
                editButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final VHCartItem item = (VHCartItem) view.getTag();
                        // Marks the product as edited from the cart before opening its workflow;
                        // this screen finishes, so it is rebuilt when the cart is shown again.
                        item.mProduct.isEditingFromCart = true;
                        VHIntentService.startWorkflowWithProduct(mContext, item.mProduct);

                        finish();
                    }
                });
            }

            // Add the row.
            table.addView(row);

            // Add splitter
            ImageView splitView = new ImageView(table.getContext());
            splitView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            splitView.setBackgroundColor(getResources().getColor(R.color.light_gray));
            table.addView(splitView);
        }

        //get any service fees

        int deliveryCost = VHCartService.getInstance().serviceFee();
        // The fee row reuses the item row layout, so the unused views are hidden below to keep
        // only the name and price.
        if (deliveryCost > 0)
        {
            String delivertyCostString = VHCurrencyService.getPriceString(deliveryCost);

            LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cart_table_row, null);
            TextView productName = (TextView) row.findViewById(R.id.txt_product_name);
            TextView productPrice = (TextView) row.findViewById(R.id.txt_price);

            productName.setText(VHLanguageService.getInstance().stringForKey("DELIVERY_FEE"));
            productPrice.setText(delivertyCostString);

            productPrice.setTypeface(VHFontManager.aileronLight);
            // Fee rows and their divider use a fixed light blue colour, unlike the gray item
            // dividers.
            productPrice.setTextColor(0xFFAFE1F4);
            productName.setTextColor(0xFFAFE1F4);

            // Add the row.
            table.addView(row);

            // Add splitter
            ImageView splitView = new ImageView(table.getContext());
            splitView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            splitView.setBackgroundColor(0xFFAFE1F4);
            table.addView(splitView);

            // Hide or disable edit/delete buttons

            ImageButton editButton = (ImageButton) row.findViewById(R.id.btn_edit_cart_item);
            ImageButton deleteButton = (ImageButton) row.findViewById(R.id.btn_delete_cart_item);

            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            TextView productOptions = (TextView) row.findViewById(R.id.txt_product_options);
            TextView productOptionsPrice = (TextView) row.findViewById(R.id.txt_options_price);
            productOptions.setVisibility(View.GONE);
            productOptionsPrice.setVisibility(View.GONE);

        }



    }
    //endregion

    //region VHMandatoryFieldsListener methods
    @Override
    public void valueChanged(String newValue, boolean enableNext) {
        // The adapters decide whether next is allowed; newValue is not used here, and the
        // navigation methods pass null.
        btnNext.setEnabled(enableNext);
        update();
    }

    /**
     * Recomputes the top price the same way loadCartTable does, then adds the price of every
     * selected item in single or multiple choice options of the first item's catalogue. For
     * example, items totalling 2000 with no fee and one selected item of 250 give 2250, which
     * becomes totalCost.
     */
    @Override
    public void update() {
        // Calculate price

        int deliveryCost = VHCartService.getInstance().serviceFee();
        int totalAmount = 0;
        for (VHCartItem item : VHCartService.getInstance().cartItems) {
            totalAmount += item.totalCost();
        }
        totalAmount += deliveryCost;
        // Looked up again because update can be called from an adapter as well as from
        // valueChanged.
        topPriceTextView = (TextView) findViewById(R.id.txt_top_price);

        // Add the price of selected option items

        for (VHCatalogueOption option : VHCartService.getInstance().cartItems.get(0).mProduct.catalogue.options) {
            if (  ((option.optionType == VHSelectionType.VHSelectionTypeMultiple ) ||
                    (option.optionType == VHSelectionType.VHSelectionTypeSingle))
                    ) {
                for (int i = 0; i < option.optionItems.size(); i++) {
                    VHCatalogueOptionItem item = option.optionItems.get(i);
                    if ( item.isSelected ) {
                       totalAmount += item.amountInCents;
                    }
                }
            }
        }
        if (deliveryCost > 0) {
            String delivertyCostString = VHCurrencyService.getPriceString(deliveryCost);
            String bookingString = VHLanguageService.getInstance().stringForKey("DELIVERY_FEE");
            String pricesString = VHCurrencyService.getPriceString(totalAmount) + " ( " + bookingString + ": " + delivertyCostString + " )";

            topPriceTextView.setText(pricesString);
        } else {
            topPriceTextView.setText(VHCurrencyService.getPriceString(totalAmount));
        }
        topPriceTextView.setTypeface(VHFontManager.aileronLight);

        VHCartService.getInstance().totalCost = totalAmount;
    }

    @Override
    public int getCurrentItem() {
        // Always returns 0 to the listener, whichever page is shown.
        return 0;
    }
    //endregion
}
