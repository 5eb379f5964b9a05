package com.mitavex.workflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.cartservice.VHCartItem;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHActivity;
import com.mitavex.vhlisteners.VHMandatoryFieldsListener;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHService;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity representing a list of Products. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ProductOptionDetailActivity} representing item details. On tablets,
 * the activity presents the list of items and item details side-by-side using
 * two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ProductOptionListFragment} and the item details (if present) is a
 * {@link ProductOptionDetailFragment}.
 */
public class ProductOptionListActivity extends VHActivity implements
		WorkflowEventListener, VHMandatoryFieldsListener {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	private ProductOptionListFragment listFragment;

	private VHCatalogueProduct mProduct;

	private VHCartItem mCartItem = null;

	int nextPageId = 0;

	/**
	 * Keeps one detail fragment per option so that revisiting an option reuses its instance.
	 * Lookup depends on VHCatalogueOption equality.
	 */
	private Map<VHCatalogueOption, ProductOptionDetailFragment> detailFragmentMap = new HashMap<VHCatalogueOption, ProductOptionDetailFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Two-pane mode is decided below by whether the detail container exists, not by this
		// tablet check.
		if (VHService.isTablet(this)) {
			setContentView(R.layout.product_option_twopane);
		} else
			setContentView(R.layout.product_option_activity_list);

		if (findViewById(R.id.product_option_detail_container) != null) {
			// The detail container view is only present in the two-pane
			// layout. If this view is present, then the activity should be
			// in two-pane mode.
			mProduct = (VHCatalogueProduct) IntentHelper
					.getObjectForKey("KEY_PRODUCT");
			// Writes the product back under KEY_PRODUCT, the key that
			// ProductOptionListFragment.onCreate reads next.
			IntentHelper.addObjectForKey(mProduct, "KEY_PRODUCT");
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			FragmentManager fManager = getSupportFragmentManager();
			listFragment = (ProductOptionListFragment) fManager
					.findFragmentById(R.id.option_list);
			listFragment.setActivateOnItemClick(true);
			listFragment.setRetainInstance(true);
			// Load item image
			ImageView imageview = (ImageView) findViewById(R.id.menu_item_imageView);
			ProgressBar progress = (ProgressBar) findViewById(R.id.menu_item_progress);
			
			AQuery aq = new AQuery(imageview);
			ImageOptions options = new ImageOptions();
			options.memCache = true;
			options.animation = AQuery.FADE_IN;
			VHService.log("THUMBNAIL URL IS: |" + mProduct.thumbnailUrl() + "|");
			// An empty thumbnail URL hides the spinner and collapses the image to zero height. The
			// URL must not be null.
			if (mProduct.thumbnailUrl().length() > 0) {
				aq.id(imageview).progress(progress).image(mProduct.thumbnailUrl(), options);
			} else {
				progress.setVisibility(View.GONE);
				imageview.getLayoutParams().height = 0;
			}
			ImageView dummyImageView = (ImageView) findViewById(R.id.dummy_touch_view);
			// Returning true consumes every touch on this view, so touches never reach the views
			// beneath it.
			dummyImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					return true;
					}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public VHCatalogueProduct getCurrentProduct() {
		return this.mProduct;
	}

	@Override
	public int getCurrentActivatedPosition() {
		return listFragment.getCurrentActivatedPosition();
	}

	/**
	 * Called when an option is selected in the list.
	 */
	@Override
	public void onItemSelected(VHCatalogueOption option) {

		// Store option for the detail view
		IntentHelper.addObjectForKey(option, "KEY_OPTIONITEM");
		if (mTwoPane) {

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

			// pageId counts first visits in order, so it matches the list index only when options
			// are first opened in list order.
			if (!detailFragmentMap.containsKey(option)) {
				ProductOptionDetailFragment productOptionDetailFragment = new ProductOptionDetailFragment(
						nextPageId);
				nextPageId++;
				transaction.replace(R.id.product_option_detail_container,
						productOptionDetailFragment).commit();
				detailFragmentMap.put(option, productOptionDetailFragment);
			} else {
				ProductOptionDetailFragment productOptionDetailFragment = detailFragmentMap
						.get(option);
				transaction.replace(R.id.product_option_detail_container,
						productOptionDetailFragment).commit();
			}

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected option.
			Intent detailIntent = new Intent(this,
					ProductOptionDetailActivity.class);
			// In single-pane mode this activity finishes after starting the detail screen, so Back
			// does not return to the list.
			detailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(detailIntent);
			this.finish();
		}
	}

	/**
	 * Respond to next button press
	 */
	@Override
	public void nextPressed() {
		listFragment.setNextActivatedPosition();
		System.out.println("mActivatedPosition="
				+ listFragment.getCurrentActivatedPosition());
	}

	/**
	 * Respond to previous button press
	 */
	@Override
	public void previousPressed() {
		System.out.println("mActivatedPosition="
				+ listFragment.getCurrentActivatedPosition());
		listFragment.setPrevActivatedPosition();
		System.out.println("mActivatedPosition="
				+ listFragment.getCurrentActivatedPosition());

	}

	@Override
	public void addToCart(VHCatalogueProduct product) {
		// An option flagged stepperValueAppliesToTotal sets how many cart entries are added, and
		// its stepperValue is reset to 1 before adding. For example, stepperValue 3 adds the
		// product plus 2 new products built from it. If several options carry the flag, the last
		// one wins.
		int multiplesAmount = 1;
		for (VHCatalogueOption option : product.options) {
			VHService.log("-----------------------------" + option.getName());
			for (VHCatalogueOptionItem optionItem : option.optionItems) {
				VHService.log(optionItem.getName() + ": ----isSelected:"
						+ optionItem.isSelected);
			}
			if (option.stepperValueAppliesToTotal) {
				multiplesAmount = option.stepperValue;
				option.stepperValue = 1;
			}
		}
		VHCartService.getInstance().addProductToCart(product);
		for (int i = 0; i < multiplesAmount - 1; i++)
			VHCartService.getInstance().addProductToCart(
					new VHCatalogueProduct(product));

		// Launch Cart Activity
		VHIntentService.startCartActivity(this);
		this.finish();

	}

	@Override
	public void cancelWorkflow() {
		// When editing from the cart, cancelling returns to the cart. Otherwise it acts as Back.
		if (mProduct.isEditingFromCart) {
			VHIntentService.startCartActivity(this);
			this.finish();
		} else
			onBackPressed();

	}

	@Override
	public void valueChanged(String newValue, boolean enableNext) {
		// The Next button exists only in layouts that include it; without it the call does
		// nothing.
		Button nextBtn = (Button) findViewById(R.id.workflow_next);
		if (nextBtn != null) {
			nextBtn.setEnabled(enableNext);
		}
	}

	@Override
	public void update() {

	}

	@Override
	public int getCurrentItem() {
		return listFragment.getCurrentActivatedPosition();
	}
}
