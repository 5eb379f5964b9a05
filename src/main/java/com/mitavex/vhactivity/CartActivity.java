/*
 * Drives checkout for the items in the shared cart singleton, showing one screen at a time from a
 * list of prebuilt views: a cart summary table at position 0, then one option-selection grid for
 * each option of the first cart item's catalogue. The previous and next buttons move
 * currentViewIndex through that list. Moving forward checks the option just left, and stepping
 * past the last view submits the order through VHService. A failed submission shows a login form
 * whose next press logs in and submits again; a successful one shows a confirmation, clears the
 * cart and turns the next button into a close button, with the button's tag recording which of
 * these end states is active. Nearly every path reads the catalogue from cartItems.get(0), so the
 * cart must hold at least one item while this screen works.
 */
package com.mitavex.vhactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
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

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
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

/**
 * Passed as an argument to every OptionItemAdapter built in createViewsForCatalogOptions; the
 * listener methods valueChanged, update and getCurrentItem are implemented at the end of the
 * class.
 */
public class CartActivity extends VHActivity implements
         VHMandatoryFieldsListener {
	
	Button btnNext;
    Button btnPrev;
    RelativeLayout centerLayout;
    
    private TextView deliveryCostTextView;
    private TextView totalCostTextView;
    private TextView deliveryTextView; 
    private TextView totalTextView; 
    
    private TextView cartHeaderTextView;
	private Context mContext;
	private EditText lastNameEditText;
	private EditText codeEditText;
	/**
	 * nextButtonPressed compares the button tag with == against these same fields, so the tag must
	 * be set from these constants and not from an equal string built at runtime.
	 */
	private final String TAG_CLOSE = "CLOSE";
	private final String TAG_LOGIN = "LOGIN";
	
	/**
	 * Index 0 holds the cart summary view and index k (k at least 1) holds the grid for catalogue
	 * option k-1, so the size is the option count plus one.
	 */
	private ArrayList<ViewGroup> checkoutViews;
	TextView headerTextView;
	/**
	 * Position in checkoutViews now on screen; it may equal checkoutViews.size() once the order is
	 * submitted or pending, and nextButtonPressed clamps anything higher back to that value.
	 */
	private int currentViewIndex = 0;
	
	public CartActivity() {
		checkoutViews = new ArrayList<ViewGroup>();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reads cartItems.size() directly, so cartItems must be non-null when the activity starts.
        VHService.getInstance().sendScreen("Cart : count: "+VHCartService.getInstance().cartItems.size());
        
        setContentView(R.layout.activity_cart);
        mContext = this;
        // Must be found before createViewsForCatalogOptions runs, since that method writes the
        // catalogue name into it.
        headerTextView = ((TextView)findViewById(R.id.txt_cart_header)); 
        centerLayout = (RelativeLayout) findViewById(R.id.cart_center);
        
        btnPrev = (Button) findViewById(R.id.btn_continue_shopping);
        btnPrev.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		prevButtonPressed();
        	}
        });
        btnPrev.setBackground(VHService.getInstance().hotelDefinition.currentTheme
        		.getBackButtonBackground());
        
        btnNext = (Button)findViewById(R.id.btn_complete_order);
        btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CartActivity.this.nextButtonPressed();
			}
		});
        btnNext.setBackground(VHService.getInstance().hotelDefinition.currentTheme
        		.getForwardButtonBackground());
        
        // All checkout views are built here, before loadCartTable or nextButtonPressed index into
        // checkoutViews.
        createViewsForCatalogOptions();
        
        VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        
        // totalCostTextView has to be assigned before loadCartTable runs, because
        // setupTextViewForLeftPanel writes to it without looking it up again.
        totalCostTextView = (TextView) findViewById(R.id.txt_cart_total_price_cost);
        cartHeaderTextView = (TextView) findViewById(R.id.txt_cart_header_left);
        deliveryCostTextView = (TextView) findViewById(R.id.txt_cart_delivery_fee_cost);
        deliveryTextView = (TextView) findViewById(R.id.txt_cart_delivery_fee); 
        totalTextView = (TextView) findViewById(R.id.txt_cart_total_price);
        
        // With confirmation off, the summary is skipped: nextButtonPressed moves to index 1, the
        // first option grid; for a catalogue with no options checkoutViews has size 1, so index 1
        // equals the size and the order is placed at once.
        if (catalogue.confirmationEnabled) {
            loadCartTable();
        } else {
        	nextButtonPressed();
        }
        
        VHCatalogueProduct product = VHCartService.getInstance().cartItems.get(0).mProduct;
        // Without a cart, the left panel shows the product's thumbnail and short description in
        // place of the cart image.
        if (!product.catalogue.cartEnabled) {
        	ImageView cartImageView = (ImageView) findViewById(R.id.cart_image);
        	cartImageView.setVisibility(View.GONE);
        	
        	ImageView thumbImageView = (ImageView) findViewById(R.id.im_left_thumb);
            AQuery aq_item = new AQuery(thumbImageView);
            ImageOptions options = new ImageOptions();
            // Corner radius 10, cached in memory and faded in when loaded.
            options.round = 10;
            options.memCache = true; 
            options.animation = AQuery.FADE_IN;
            options.targetWidth = thumbImageView.getWidth();
            aq_item.id(thumbImageView).image(product.thumbnailUrl(), options);
        	
        	TextView desc = (TextView) findViewById(R.id.txt_cart_left_desc);
        	desc.setText(product.getShortDescription());
        	desc.setTypeface(VHFontManager.aileronLight);
        }
    }
    
    /**
     * Fills checkoutViews once, summary layout first and then one grid per option in catalogue
     * order; nextButtonPressed and prevButtonPressed rely on this order to map view position k to
     * option k-1.
     */
    void createViewsForCatalogOptions() {
    	RelativeLayout orderDetailsLayout = (RelativeLayout) LayoutInflater.
    			from(this).inflate(R.layout.cart_main_view, null);

    	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT);
    	orderDetailsLayout.setLayoutParams(layoutParams);
    	
    	checkoutViews.add(orderDetailsLayout);
    	
    	VHCatalogueProduct product = VHCartService.getInstance().cartItems.get(0).mProduct;
    	headerTextView.setText(product.catalogue.getName());
    	
    	VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        ArrayList<VHCatalogueOption> options = catalogue.options;
        // Read once and applied to every question label.
        int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
        for (VHCatalogueOption vhCatalogueOption : options) {
            String questionString = vhCatalogueOption.getShortDescription();
            
        	RelativeLayout rl = (RelativeLayout)LayoutInflater.
        			from(this).inflate(R.layout.cart_grid, null);
        	
        	layoutParams = new ViewGroup.LayoutParams(
        			ViewGroup.LayoutParams.MATCH_PARENT,
        			ViewGroup.LayoutParams.MATCH_PARENT);
        	rl.setLayoutParams(layoutParams);
        
        	TextView questionTextView = (TextView)rl.findViewById(R.id.cart_option_question);
        	questionTextView.setText(questionString);
        	questionTextView.setGravity(gravAlignment); 
 
        	GridView optionsGridView = (GridView) rl.findViewById(R.id.cart_grid_options);

        	VHSelectionType optionType = vhCatalogueOption.optionType;
        	// Single and multiple selection grids get two columns; every other selection type gets
        	// one.
        	switch (optionType) {
        	case VHSelectionTypeSingle:
        	case VHSelectionTypeMultiple:
        		optionsGridView.setNumColumns(2);
        		break;
        	default:
        		optionsGridView.setNumColumns(1);
        		break;

        	}
        	optionsGridView.setAdapter(new OptionItemAdapter(this, vhCatalogueOption, this));
        	checkoutViews.add(rl);
        }
    }
    
    /**
     * Steps back one view: below 0 the activity is left; at 0 the summary table is shown if
     * confirmation is enabled, otherwise the activity is left because there is no summary to
     * return to; any other index shows that option grid again. For example, from index 2 the grid
     * at position 1 (option 0) is shown.
     */
    void prevButtonPressed() {
		VHService.log("CartActvitiy::prevButtonPressed()");
		if (VHCartService.getInstance().cartItems != null &&
				VHCartService.getInstance().cartItems.size() > 0) {
			VHCatalogueProduct product = VHCartService.getInstance().cartItems.get(0).mProduct;
			headerTextView.setText(product.catalogue.getName());
		}

		currentViewIndex--;
		if (currentViewIndex < 0) { 
			// Passing true re-enables the next button, which an option grid may have disabled.
			valueChanged(null, true); // reset buttons back to normal
			continueShopping();
		} else if (currentViewIndex == 0) {
			valueChanged(null, true); // reset buttons back to normal 
			VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
			if (catalogue.confirmationEnabled) {
				loadCartTable();
			} else {
				continueShopping();
			}
		} else {
			setControlButtonTexts("BACK","NEXT");
			centerLayout.removeAllViews();
			RelativeLayout rl = (RelativeLayout)checkoutViews.get(currentViewIndex);
			centerLayout.addView(rl);
			VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
			// If currentViewIndex-1 is not a valid option index, the error is only logged and the
			// next button keeps its state.
			try {
				valueChanged(null, OptionItemAdapter.
						isNextEnabled(catalogue.options.get(currentViewIndex-1)));
			} catch(IndexOutOfBoundsException e) {
				VHService.logE(e);
			} 
		}
		VHService.log("\tcurrentViewIndex="+currentViewIndex);
    }
    
    /**
     * Steps forward one view. While the new index is at most checkoutViews.size(), the grid just
     * left is checked and then the next view is shown, or the order is placed when the index
     * equals the size. With two options (size 3): index 1 shows option 0, index 2 checks option 0
     * and shows option 1, and index 3 checks option 1 and places the order. A higher index means
     * the button now acts on its tag, either logging in or going home.
     */
    void nextButtonPressed() {
    	VHService.log("CartActvitiy::nextButtonPressed()");
    	if (VHCartService.getInstance().cartItems != null &&
    			VHCartService.getInstance().cartItems.size() > 0) {
    		VHCatalogueProduct product = VHCartService.getInstance().cartItems.get(0).mProduct;
    		headerTextView.setText(product.catalogue.getName());
    	}

		currentViewIndex++;
		if (currentViewIndex <= checkoutViews.size()) {
			// validation: e.g. is all required choices selected. 
			if (currentViewIndex-2 >= 0) {
				int selectedCount = 0;
				VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
				VHCatalogueOption option = catalogue.options.get(currentViewIndex-2);
				for (VHCatalogueOptionItem optionItem: option.optionItems) {
					VHService.log(optionItem.getName()+": ----isSelected:"+optionItem.isSelected);
					if (optionItem.isSelected) {
						selectedCount++;
					}
				}
				VHService.log("selectedCount="+selectedCount);
				
				VHService.log("isRequired="+option.isRequired);
				VHService.log("type="+option.optionType);
				
				// A multiple-selection option fails with fewer than minValue items selected,
				// whether required or not; a single-selection option fails only when it is
				// required and nothing is selected; other types never fail here.
				if ((selectedCount < option.minValue && 
						option.optionType == VHSelectionType.VHSelectionTypeMultiple) ||
					(option.optionType == VHSelectionType.VHSelectionTypeSingle && 
						selectedCount < 1 && option.isRequired)) {
					// Dialog box
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String productOptionsListMsg = VHLanguageService.getInstance().
							stringForKey("PRODUCT_OPTION_LIST_VALIDATION_ERROR");
					
					// The %i placeholder is replaced by 1 for single selection or by minValue for
					// multiple, so a minValue of 2 gives "2".
					int minCount = option.optionType == VHSelectionType.VHSelectionTypeSingle? 1: option.minValue;
					builder.setMessage(productOptionsListMsg.replace("%i", ""+minCount))
						   .setPositiveButton(VHLanguageService.getInstance().stringForKey("OK"),
								   new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										})
								.show();
					// Undoes the increment so the same grid stays current after the dialog.
					currentViewIndex--; 
					return;
				}
			}
			// An index one past the last view means every grid has passed its check, so the order
			// is submitted.
			if (currentViewIndex == checkoutViews.size()) {
				// place order here
				placeOrder();
			} else {
				setControlButtonTexts("BACK","NEXT");
				centerLayout.removeAllViews();
				RelativeLayout rl = (RelativeLayout)checkoutViews.get(currentViewIndex);
				centerLayout.addView(rl);
				if (VHCartService.getInstance().cartItems != null &&
						VHCartService.getInstance().cartItems.size() > 0) {
					VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
					// The next button's state follows the newly shown option, at position
					// currentViewIndex-1 in the options list.
					valueChanged(null, OptionItemAdapter.
							isNextEnabled(catalogue.options.get(currentViewIndex-1)));
				}
			}
		} else if (btnNext.getTag() == TAG_LOGIN) {
			// login button pressed
			loginAndPlaceOrder();
		} else if (btnNext.getTag() == TAG_CLOSE) {
			// close button pressed
			backToHome();
		}
		// After a login or close press, or a press with no tag while already at the end, the index
		// is size+1; clamping it lets a later back press land on the last view again.
		if (currentViewIndex > checkoutViews.size()) {
			currentViewIndex = checkoutViews.size();
		}
	    VHService.log("currentViewIndex="+currentViewIndex);
	}
    
    /**
     * Replaces the content with the success message, hides the back button, logs the order,
     * empties the cart and tags the next button CLOSE, so the following next press goes to the
     * menu.
     */
    void loadOrderCompleteWindow() {
    	btnPrev.setVisibility(View.INVISIBLE);
    	btnNext.setText(VHLanguageService.getInstance().stringForKey("CLOSE"));
    	headerTextView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_SUBMIT_TITLE_SUCCESS"));
    	centerLayout.removeAllViews();
    	
    	RelativeLayout orderCompleteLayout = (RelativeLayout) LayoutInflater.
    			from(this).inflate(R.layout.cart_order_complete, null);

    	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT);
    	orderCompleteLayout.setLayoutParams(layoutParams);
    	TextView orderCompleTextView = (TextView)orderCompleteLayout.findViewById(R.id.txt_cart_order_complete);
    	orderCompleTextView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_SUBMIT_DESCRIPTION_SUCCESS"));
    	orderCompleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
    	// For right-to-left languages the text direction is set explicitly and a relayout and
    	// redraw are requested.
    	if(VHLanguageService.getInstance().getCurrentLanguage().isRTL){
    		orderCompleTextView.setTextDirection(View.TEXT_DIRECTION_RTL);
            orderCompleTextView.requestLayout();
            orderCompleTextView.invalidate();
            
            // Redraw the parent so the new text direction is applied
            if(orderCompleTextView.getParent() instanceof View){
            	((View)orderCompleTextView.getParent()).setWillNotDraw(false);
            	((View)orderCompleTextView.getParent()).invalidate();
            }
    	}
    	
    	centerLayout.addView(orderCompleteLayout);
    	
    	//Log Events here
        // Must run before clear(), since it reads the cart items and totalCost.
        VHService.getInstance().sendEvent("ORDER", "PlaceOrder", 
        		VHCartService.getInstance().printCartItems(), (long) VHCartService.getInstance().totalCost);
    	
    	// After clearing, cartItems is empty; the size checks in nextButtonPressed keep its later
    	// CLOSE press from reading item 0.
    	VHCartService.getInstance().clear();
    	btnNext.setTag(TAG_CLOSE);
		VHService.getInstance().newOrderPlaced = true;
    }

    
    /**
     * Builds a VHOrder from the first item's catalogue and submits it asynchronously. A failure is
     * answered by showing the login form, so a guest can sign in and retry; a success shows the
     * confirmation. Both callbacks hide the loading overlay first.
     */
    void placeOrder() {
    	showTransLoading("Placing order"); 
        VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        VHOrder order = new VHOrder(catalogue);
        VHService.getInstance().placeOrder(order, new Block()  {
            
            @Override
            public void failureBlock(Object data) {
                VHService.log("Error Placing Order. Data:"+data);
        		hideLoading();
                loadLoginWindow();
            }
            
			@Override
			public void successBlock(Object data) {
				VHService.log("Order Placed response:"+data);
	    		hideLoading();
		        loadOrderCompleteWindow();
			}
        });
    }
    
    /**
     * Reads the edit texts stored by loadLoginWindow; it is only reached through the LOGIN tag
     * that the same method sets, so those fields are assigned by then. On success placeOrder shows
     * its own loading overlay and submits again; on failure a toast is shown and the form stays
     * for another try.
     */
    void loginAndPlaceOrder() {
    	showTransLoading("Logging in.."); 
    	String lastName = lastNameEditText.getText().toString();
    	String code = codeEditText.getText().toString();
    	VHService.getInstance().loginWithLastName(lastName, code, new Block() {
			
			@Override
			public void successBlock(Object data) {
				// complete order 
				VHService.log("Login Success:"+data);
				placeOrder();
			}
			
			@Override
			public void failureBlock(Object data) {
        		hideLoading();
				VHService.log("Login Failure:"+data);
				Toast.makeText(mContext, VHLanguageService.getInstance().
						stringForKey("AUTHORISATION_FAILED_MESSAGE"),Toast.LENGTH_LONG).show();
			}
		});
    }
    
    /**
     * Both arguments are language keys, looked up here, not display text.
     */
    void setControlButtonTexts(String prev, String next) {
    	btnPrev.setText(VHLanguageService.getInstance().stringForKey(prev));
    	btnNext.setText(VHLanguageService.getInstance().stringForKey(next));
    }
  
    /**
     * Shows the last-name and confirmation-code form with language-aligned labels, stores its edit
     * texts in fields and tags the next button LOGIN so its next press calls loginAndPlaceOrder.
     */
    public void loadLoginWindow() {
    	headerTextView.setText(VHLanguageService.getInstance().stringForKey("ONLINE_LOGIN"));
    	setControlButtonTexts("CANCEL","ONLINE_LOGIN");
		centerLayout.removeAllViews();
		
		RelativeLayout loginLayout = (RelativeLayout) LayoutInflater.
    			from(this).inflate(R.layout.cart_login_view, null);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT);
		loginLayout.setLayoutParams(layoutParams);
    	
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
    	
		// A new layout is inflated on every call, so these fields are replaced each time and
		// always point at the form on screen.
		lastNameEditText = (EditText) loginLayout.findViewById(R.id.edit_lastname);
		codeEditText = (EditText) loginLayout.findViewById(R.id.edit_code);
    	
    	RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)lastNameEditText.getLayoutParams();
        // The align-parent rule comes from the language service, so both inputs sit on the side
        // that suits the current language.
        params1.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
        lastNameEditText.setLayoutParams(params1);
        
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)codeEditText.getLayoutParams();
        params2.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
        codeEditText.setLayoutParams(params2);
        
        centerLayout.addView(loginLayout);
        
    	btnNext.setTag(TAG_LOGIN);
	}
    
    /**
     * Fills the summary side panel with labels, delivery fee and grand total, and stores the total
     * in VHCartService.totalCost. totalCostTextView is not looked up here and must already be
     * assigned.
     */
    private void setupTextViewForLeftPanel()
    {
    	cartHeaderTextView = (TextView) findViewById(R.id.txt_cart_header_left);
    	deliveryCostTextView = (TextView) findViewById(R.id.txt_cart_delivery_fee_cost);
    	deliveryTextView = (TextView) findViewById(R.id.txt_cart_delivery_fee); 
        totalTextView = (TextView) findViewById(R.id.txt_cart_total_price);
    	
    	//Basket
		cartHeaderTextView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_SHOPPING_BASKET"));
		
		//Delivery fee
		int deliveryCost = VHCartService.getInstance().serviceFee();
		// With no positive fee, both fee views are collapsed by setting their height to 0 and not
		// given text.
		if (deliveryCost > 0) {
			deliveryCostTextView.setText(VHCurrencyService.getPriceString(deliveryCost));
			deliveryTextView.setText(VHLanguageService.getInstance().stringForKey("DELIVERY_FEE"));
		} else {
			deliveryCostTextView.setHeight(0);
			deliveryTextView.setHeight(0);
		}
		
		//Total price
		int totalAmount = 0;
		for(VHCartItem vhCartItem : VHCartService.getInstance().cartItems){
    		totalAmount = totalAmount + vhCartItem.totalCost();
    	}
		
		// Example: items whose totalCost is 1500 and 800 with a fee of 200 give 2500, which is
		// stored below and later sent as the event value in loadOrderCompleteWindow.
		totalAmount += deliveryCost;
		// The total text and its label are only set when the formatted price is non-empty.
		if (VHCurrencyService.getPriceString(totalAmount).length() > 0) {
			totalCostTextView.setText(VHCurrencyService.getPriceString(totalAmount));
			totalTextView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_TOTAL_PRICE"));
		}
		
		cartHeaderTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
		VHCartService.getInstance().totalCost = totalAmount;
    }
    
    /**
     * Shows view 0 and rebuilds its table from the current cart: one row per item with name, base
     * price, selected options and their extra cost, separated by dividers, plus delete and edit
     * buttons. The button labels and side panel depend on whether the catalogue has a cart.
     */
    public void loadCartTable() {
    	centerLayout.removeAllViews();
    	RelativeLayout rl = (RelativeLayout) checkoutViews.get(0);
    	centerLayout.addView(rl);
    	LinearLayout ll = (LinearLayout) rl.findViewById(R.id.cart_table);

    	ll.removeAllViews();
    	
    	// A 1-pixel light grey divider goes above the first row, and another is added after each
    	// row.
    	ImageView dv = new ImageView(ll.getContext());
    	dv.setLayoutParams(new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT, 1));
    	dv.setBackgroundColor(Color.LTGRAY);
    	ll.addView(dv);
    	
    	for(VHCartItem vhCartItem : VHCartService.getInstance().cartItems) {
    		LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cart_table_row, null);

        	TextView name = (TextView) row.findViewById(R.id.txt_product_name);
        	TextView options = (TextView) row.findViewById(R.id.txt_product_options);
        	TextView price = (TextView) row.findViewById(R.id.txt_price);
        	TextView optionsPrice = (TextView) row.findViewById(R.id.txt_options_price);

        	name.setText(vhCartItem.mProduct.getName());

        	price.setText(VHCurrencyService.getPriceString(vhCartItem.mProduct.amountInCents));

        	// The options line and its price show only when the item has selected options;
        	// otherwise they are GONE and the row collapses.
        	if (vhCartItem.selectedOptionsString().length()>0) {
        		options.setVisibility(View.VISIBLE);
        		optionsPrice.setVisibility(View.VISIBLE);
        		options.setText(vhCartItem.selectedOptionsString());
        		optionsPrice.setText(VHCurrencyService.getPriceString(vhCartItem.additionalCost()));
        	} else {
        		options.setVisibility(View.GONE);
        		optionsPrice.setVisibility(View.GONE);
        	}

        	name.setGravity(Gravity.LEFT);
        	options.setGravity(Gravity.LEFT);

        	//Delete button
        	ImageButton deleteButton = (ImageButton)row.findViewById(R.id.btn_delete_cart_item);
        	// The item is stored in the button tag, and the click handler reads it back from the
        	// clicked view.
        	deleteButton.setTag(vhCartItem);
        	deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final VHCartItem item = (VHCartItem)v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);  
					// The positive button is labelled CANCEL and does nothing; the negative
					// button, labelled remove, does the deletion.
					builder.setMessage(VHLanguageService.getInstance().stringForKey("BOOKING_BASKET_ITEM_DELETE_CONFIRM_MESSAGE"))
					.setPositiveButton(VHLanguageService.getInstance().stringForKey("CANCEL"),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					})
					.setNegativeButton(VHLanguageService.getInstance().stringForKey("BOOKING_BASKET_ITEM_REMOVE"),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							VHCartService.getInstance().removeProductFromCart(item);
							// The table is rebuilt from the updated cart, reading the catalogue
							// again from whichever item is now first; an empty cart finishes the
							// activity, since the other methods need item 0.
							if (VHCartService.getInstance().cartItems.size() > 0) {
								loadCartTable();
							} else {
								finish();
							}
						}
					}).show();
					
				}
            });  
        	
        	//Edit button
        	ImageButton editButton = (ImageButton)row.findViewById(R.id.btn_edit_cart_item);
        	// INVISIBLE keeps the button's layout space in the row; products with no options have
        	// nothing to edit.
        	if (vhCartItem.mProduct.options.size() == 0) {
        		editButton.setVisibility(View.INVISIBLE);
        	} else {
        		editButton.setVisibility(View.VISIBLE);
        	}
        	editButton.setTag(vhCartItem);
        	editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					VHCartItem item = (VHCartItem)v.getTag();
			    	// The flag is set on the product before the workflow starts, and this activity
			    	// then finishes.
			    	item.mProduct.isEditingFromCart = true;
			        VHIntentService.startWorkflowWithProduct(mContext,item.mProduct);
					finish();
				}
            });  
        	
        	ll.addView(row);
        	dv = new ImageView(ll.getContext());
        	dv.setLayoutParams(new ViewGroup.LayoutParams(
        			ViewGroup.LayoutParams.MATCH_PARENT, 1));
        	dv.setBackgroundColor(Color.LTGRAY);
        	ll.addView(dv);
    	}

    	VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
        // A catalogue with a cart gets the price panel and a continue-shopping label on the back
        // button; one without gets a cancel label.
        if (catalogue.cartEnabled) {
        	setupTextViewForLeftPanel();
        	setControlButtonTexts("BOOKING_ITEM_ADDED_CONTINUE","BOOKING_CONFIRM_ORDER");
        } else {
        	setControlButtonTexts("CANCEL","BOOKING_CONFIRM_ORDER");
        	btnPrev.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With items in the cart, a catalogue without cart discards them before the default back
     * handling; an empty cart goes to the menu.
     */
    @Override
	public void onBackPressed() {
		if (VHCartService.getInstance().cartItems != null &&
				VHCartService.getInstance().cartItems.size() > 0) {
			VHCatalogue catalogue = VHCartService.getInstance().cartItems.get(0).mProduct.catalogue;
			if (!catalogue.cartEnabled) {
				VHCartService.getInstance().clear();
			}
			super.onBackPressed();
		} else {
	        backToHome();
		}
    }
    
	/**
	 * Same discard rule as onBackPressed: items of a catalogue without cart are cleared on
	 * leaving, and items of a cart-enabled catalogue are kept.
	 */
	void continueShopping() {
		if (VHCartService.getInstance().cartItems != null &&
				VHCartService.getInstance().cartItems.size() > 0) {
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
	
	@Override
	public int getCurrentItem() {
		// The constant 0 is returned whatever view is shown.
		return 0; // always 0 index
	}

	/**
	 * The string is only logged; the boolean enables or disables the next button. This class calls
	 * it with null to reset the button.
	 */
	@Override
	public void valueChanged(String object, boolean val) {
		VHService.log("CartActivity::valueChanged("+object+","+val+")");
		btnNext.setEnabled(val);
	}

	/**
	 * Recomputes the total as the items' totalCost plus the fee plus the price of every selected
	 * item in the first catalogue's single and multiple options, shows it and stores it. Example:
	 * items totalling 2000, a fee of 300 and selected option items of 150 and 50 give 2500. The
	 * text with the delivery note set first is overwritten at the end by the plain total.
	 */
	@Override
	public void update() {
		int totalAmount = 0;  
		
		//Total cost
		int deliveryCost = VHCartService.getInstance().serviceFee();
		for(VHCartItem vhCartItem : VHCartService.getInstance().cartItems){
    		totalAmount = totalAmount + vhCartItem.totalCost();
    	}
		
		totalAmount += deliveryCost;
		if(deliveryCost > 0) {
			String delivertyCostString = VHCurrencyService.getPriceString(deliveryCost);
			String bookingString = VHLanguageService.getInstance().stringForKey("DELIVERY_FEE");
			String pricesString = VHCurrencyService.getPriceString(totalAmount) + 
					" ( " + bookingString + ": " +delivertyCostString +" )";
			totalCostTextView.setText(pricesString);
		} else {
			totalCostTextView.setText(VHCurrencyService.getPriceString(totalAmount));
		}
		
		// Only single and multiple selection options add to the total; other option types are
		// skipped.
		for (VHCatalogueOption vhCatalogueOption : VHCartService.getInstance().cartItems.get(0).mProduct.catalogue.options) {
			if (vhCatalogueOption.optionType == VHSelectionType.VHSelectionTypeMultiple ||
					vhCatalogueOption.optionType == VHSelectionType.VHSelectionTypeSingle) {
				for (int i=0; i < vhCatalogueOption.optionItems.size(); i++) {
					VHCatalogueOptionItem item = vhCatalogueOption.optionItems.get(i);
					if (item.isSelected) 
						totalAmount += item.amountInCents;
				}
			}
		}
		totalCostTextView.setText(VHCurrencyService.getPriceString(totalAmount));
		//Font
 		totalCostTextView.setTypeface(VHFontManager.aileronLight);
 		
 		// loadOrderCompleteWindow sends this stored value as the order event's amount.
 		VHCartService.getInstance().totalCost = totalAmount;
	}
}
