/*
 * Reads a catalogue product stored under KEY_PRODUCT and shows one pager page per option. The Next
 * and Back buttons move through the pages through nextPressed and previousPressed. nextPressed
 * checks that enough items are selected on the current page, then either moves on or, on the last
 * page, calls addToCart. addToCart adds the product to the cart one or more times, opens the cart
 * and finishes. Pages report whether Next may be enabled through valueChanged, and they reach the
 * shared working product through getCurrentProduct.
 */
package com.mitavex.workflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mitavex.NonSwipeableViewPager;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHActivity;
import com.mitavex.vhlisteners.VHMandatoryFieldsListener;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

/**
 * Walks the user through the options of a product, one page per option, and adds the product to the cart at the end.
 */

public class ProductOptionDetailActivity extends VHActivity implements WorkflowEventListener, VHMandatoryFieldsListener{
	
	public ArrayList<ImageView> mIndicatorImageViews = new ArrayList<ImageView>();
	
	private VHCatalogueProduct mProduct;
	
	/**
	 * Expects a view in the activity to have focus, since it passes that view's window token to
	 * hide the keyboard.
	 */
	public static void hideSoftKeyboard(Activity activity) 
	{   
		InputMethodManager inputMethodManager =  (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
	private Button nextBtn;
	
	/**
	 * The pager widget showing one step per product option.
	 */
	private NonSwipeableViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VHService.log("ProductOptionDetailActivity::onCreate(..)");
		setContentView(R.layout.product_option_activity_detail);

		VHCatalogueProduct storedProduct = (VHCatalogueProduct) IntentHelper.getObjectForKey("KEY_PRODUCT");
		IntentHelper.addObjectForKey(storedProduct, "KEY_PRODUCT");
		
		// When editing from the cart, work on the cart's own product instance so selections are kept by reference.
		if(storedProduct.isEditingFromCart)
	    	mProduct = storedProduct;
	    else
	    	mProduct = new VHCatalogueProduct(storedProduct);
		

		// Instantiate a ViewPager and a PagerAdapter.
	    mPager = (NonSwipeableViewPager) findViewById(R.id.product_option_detail_container);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		nextBtn = (Button) findViewById(R.id.workflow_next);
		final Button prevBtn = (Button) findViewById(R.id.workflow_prev);
		// The pager starts at page 0, so this reads the first option, and the product must have at
		// least one option. Required single and multiple options keep Next enabled because
		// nextPressed checks them when it is pressed.
		if ((mProduct.options.get(mPager.getCurrentItem()).isRequired == true)
			&&  (mProduct.options.get(mPager.getCurrentItem()).optionType != VHSelectionType.VHSelectionTypeMultiple)
			&&  (mProduct.options.get(mPager.getCurrentItem()).optionType != VHSelectionType.VHSelectionTypeSingle)) {
			nextBtn.setEnabled(false);
		}
		nextBtn.setText(VHLanguageService.getInstance().stringForKey("NEXT"));
		// Both button themes come from the hotel definition, which must be non-null here.
		nextBtn.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());

		prevBtn.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
		prevBtn.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getBackButtonBackground());

		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPressed();
				// Once the user has moved forward, the back button leaves the workflow only from
				// page 0, so it is relabelled.
				prevBtn.setText(VHLanguageService.getInstance().stringForKey("BACK"));
			}
		});


		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VHService.log("previous pressed here instead");
				previousPressed();
				// Restores the label only after returning to the first page, where previousPressed
				// exits.
				if(mPager.getCurrentItem() == 0) prevBtn.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
			}
		});
	}
	 /**
     * A pager adapter with one {@link ProductOptionDetailFragment} per product option.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            
        }

        @Override
        public Fragment getItem(int position) {
        	// One shared key is overwritten for each page the pager builds, so it holds the option
        	// of the page created last.
        	IntentHelper.addObjectForKey(mProduct.options.get(position), "KEY_OPTIONITEM");
            return new ProductOptionDetailFragment(position, this);
        }

        @Override
        public int getCount() {
            // One page per option, so adding or removing options changes the number of steps.
            return mProduct.options.size();
        }
    }
	@Override
	public void onResume() {	
		super.onResume();
		
		
	}

	@Override
	public void onItemSelected(VHCatalogueOption option) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void nextPressed() {
		VHService.log("ProductOptionDetailActivity:nextPressed()");
		// Validation always applies to the page currently shown.
		VHCatalogueOption option = mProduct.options.get(mPager.getCurrentItem());
		VHService.log("option.name="+option.getName());
		
		// Numeric stepper options are not checked by counting selections.
		if(option.optionType != VHSelectionType.VHSelectionTypeNumericStepper)
		{
			int selectedCount =0;
			for (VHCatalogueOptionItem optionItem:option.optionItems) {
				VHService.log(optionItem.getName()+": ----isSelected:"+optionItem.isSelected);
				if (optionItem.isSelected) selectedCount++;
			}
			VHService.log("selectedCount="+selectedCount);
			VHService.log("isRequired="+option.isRequired);
			VHService.log("type="+option.optionType);

			// A multiple option fails when fewer than minValue items are selected, whether or not
			// it is required; for example, with minValue 2 and one item, the message shows 2. A
			// required single option with nothing selected fails, and the message shows 1.
			if ((selectedCount< option.minValue && option.optionType == VHSelectionType.VHSelectionTypeMultiple) ||
				(option.optionType == VHSelectionType.VHSelectionTypeSingle && selectedCount <1 && option.isRequired)){
				
				// alert the user that the minimum selection is not met
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        int min = option.minValue;
		        if(option.optionType == VHSelectionType.VHSelectionTypeSingle) min = 1;
		        builder.setMessage(VHLanguageService.getInstance().stringForKey("PRODUCT_OPTION_LIST_VALIDATION_ERROR").replace("%i", ""+min))
		               .setPositiveButton(VHLanguageService.getInstance().stringForKey("OK"), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {}});
		        builder.show();
				return;
			}
		}
		int pos = mPager.getCurrentItem();
		
		// The last page finishes the workflow. Other pages move forward and recompute Next for the
		// newly shown option.
		if (pos == (mProduct.options.size()-1))
		{
			addToCart(mProduct);
		} else {
			mPager.setCurrentItem(pos+1);
			VHService.log("mPager.setCurrentItem("+(pos+1));
			valueChanged(null, OptionItemAdapter.isNextEnabled(mProduct.options.get(mPager.getCurrentItem())));
		}
	
	}

	@Override
	public void previousPressed() {
		int pos = mPager.getCurrentItem();
		
		// From the first page, editing from the cart first reopens the cart, then the activity
		// backs out.
		if (pos == 0)
		{
			if(mProduct.isEditingFromCart) VHIntentService.startCartActivity(this);
			onBackPressed();
		} else {
			mPager.setCurrentItem(pos-1);
			VHService.log("mPager.setCurrentItem("+(pos-1));
			//update the selections
			valueChanged(null, OptionItemAdapter.isNextEnabled(mProduct.options.get(mPager.getCurrentItem())));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		VHService.log("ProductOptionDetailActivity:onDestroy()");
	}

	@Override
	public void cancelWorkflow()
	{
	}
	@Override
	public VHCatalogueProduct getCurrentProduct() {
		// Returns the working product chosen in onCreate, so changes made through this reference
		// reach the same object that addToCart adds.
		return mProduct;
	}
	
	@Override
	public int getCurrentActivatedPosition() {
		return mPager.getCurrentItem();
	}
	/**
	 * newValue is ignored; only the Next button's state changes. The null check covers calls made
	 * before onCreate assigns nextBtn.
	 */
	@Override
	public void valueChanged(String newValue, boolean enableNext) {
		
		if(nextBtn != null)
		{
			nextBtn.setEnabled(enableNext);
		}
	}
	@Override
	public void update() {
		
	}
	
	@Override
	public void addToCart(VHCatalogueProduct product)
	{	
		// If several options have stepperValueAppliesToTotal, the last one sets the count. Its
		// stepperValue is reset to 1 so that each cart entry stands for one unit. For example, a
		// stepper value of 3 adds the product plus 2 copies, and a value of 0 or less still adds
		// one entry.
		int multiplesAmount = 1;
		for (VHCatalogueOption option : product.options)
		{
			VHService.log("-----------------------------" +option.getName());
			for (VHCatalogueOptionItem optionItem : option.optionItems)
			{
				VHService.log(optionItem.getName()+": ----isSelected:"+optionItem.isSelected);
			}
			if(option.stepperValueAppliesToTotal){
				multiplesAmount = option.stepperValue;
				option.stepperValue = 1;
			}
		}
		VHCartService.getInstance().addProductToCart(product);
		for(int i=0; i<multiplesAmount-1; i++)
		{
			// The copies are taken after the stepper reset, so each starts from the same reset
			// product.
			VHCartService.getInstance().addProductToCart(new VHCatalogueProduct(product));
		}
		
		// The activity finishes after opening the cart, so going back from the cart skips the
		// option pages.
		VHIntentService.startCartActivity(this);
		finish();
	}
	@Override
	public int getCurrentItem() {
		return this.mPager.getCurrentItem();
	}

}
