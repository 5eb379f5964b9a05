/*
 * Shows one catalogue option as a page of the product options workflow: the current product's name
 * as title, the option's short description as subtitle, a grid of the option's items and next and
 * back buttons. The option is taken from IntentHelper when the fragment is constructed, or looked
 * up again by pageId when the system re-creates it. The host activity must implement
 * WorkflowEventListener, and if it also implements VHMandatoryFieldsListener, the next button's
 * enabled state is passed to it through valueChanged. Next validates the selection before calling
 * nextPressed, and back calls previousPressed.
 */
package com.mitavex.workflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.mitavex.pager.VHFragment;
import com.mitavex.vhactivity.R;
import com.mitavex.vhlisteners.VHMandatoryFieldsListener;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import kankan.wheel.widget.WheelView;

public class ProductOptionDetailFragment extends VHFragment implements
		VHMandatoryFieldsListener {
	/**
	 * Index of this page; saved under STATE_PAGE_ID, used on re-creation as the index into the
	 * product's options, and compared with the listener's current item in onResume.
	 */
	private int pageId;

	/**
	 * Set only by the two-argument constructor; onResume checks only that it is non-null.
	 */
	private ProductOptionDetailActivity.ScreenSlidePagerAdapter slider;
	/**
	 * The Activity's callbacks.
	 */
	private WorkflowEventListener mCallbacks;
	/**
	 * Stays null when the host does not implement VHMandatoryFieldsListener; valueChanged checks
	 * for that, but getCurrentItem does not.
	 */
	private VHMandatoryFieldsListener mandatoryFieldListener;
	/**
	 * The option shown by this fragment
	 */
	private VHCatalogueOption mOption;

	private View mRootView = null;

	private static final String STATE_PAGE_ID = "page_id";

	/** The system's re-creation of this fragment: its option is read back in onCreateView. */
	public ProductOptionDetailFragment() {
	}

	@SuppressLint("ValidFragment")
	public ProductOptionDetailFragment(int pageId) {
		// The option comes from IntentHelper under "KEY_OPTIONITEM" at construction time, so the
		// caller must store it there before creating the fragment.
		mOption = (VHCatalogueOption) IntentHelper
				.getObjectForKey("KEY_OPTIONITEM");
		this.pageId = pageId;
	}

	@SuppressLint("ValidFragment")
	public ProductOptionDetailFragment(int pageId,
			ProductOptionDetailActivity.ScreenSlidePagerAdapter slider) {
		mOption = (VHCatalogueOption) IntentHelper
				.getObjectForKey("KEY_OPTIONITEM");
		this.pageId = pageId;
		this.slider = slider;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a re-created fragment would have no way to find its option, because
		// mOption is not saved.
		outState.putInt(STATE_PAGE_ID, pageId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mCallbacks is used later without null checks, so a host that is not a listener fails
		// here at attach time rather than later.
		if (!(activity instanceof WorkflowEventListener)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (WorkflowEventListener) activity;

		if (activity instanceof VHMandatoryFieldsListener) {
			this.mandatoryFieldListener = (VHMandatoryFieldsListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Both references are dropped so that the fragment keeps no hold on an activity it has
		// left.
		mCallbacks = null;
		mandatoryFieldListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		VHService.log("ProductOptionDetailFragment::onCreateView(...)");
		// Re-created by the system: the option at pageId of the product that the workflow shows,
		// which the activity has once its onCreate is done.
		if (mOption == null && savedInstanceState != null) {
			pageId = savedInstanceState.getInt(STATE_PAGE_ID);
			mOption = mCallbacks.getCurrentProduct().options.get(pageId);
		}
		final View rootView = inflater.inflate(
				R.layout.product_option_fragment_detail, container, false);

		final TextView titleTextView = (TextView) rootView
				.findViewById(R.id.title_textView);
		TextView subtitleTextView = (TextView) rootView
				.findViewById(R.id.subtitle_textView);
	// The title is set inside the try, so a failure to get the product is logged and the title
	// keeps its inflated text.
	VHCatalogueProduct product=null;
		try {
			product = mCallbacks.getCurrentProduct();
			titleTextView.setText(product.getName());
			titleTextView.setTypeface(VHFontManager.aileronLight);
		} catch (Exception e) {
			VHService.logE(e);
		}

		// Unlike the title, this line is not guarded and needs mOption to be non-null.
		subtitleTextView.setText(((mOption).getShortDescription()));
		subtitleTextView.setTypeface(VHFontManager.aileronLight);
		titleTextView.setGravity(VHLanguageService.getInstance()
				.getGravityAlignment());
		subtitleTextView.setGravity(VHLanguageService.getInstance()
				.getGravityAlignment());

		final GridView gridView = (GridView) rootView
				.findViewById(R.id.grid_options);
		VHSelectionType type =  mOption.optionType;
		// Single and multiple selection lists use two columns, and every other type uses one; for
		// example, a numeric stepper option gets a one-column grid.
		switch (type) {
		case VHSelectionTypeMultiple:
		case VHSelectionTypeSingle:{
			
			gridView.setNumColumns(2);
		}
			break;

		default:
			gridView.setNumColumns(1);
			break;
		}
		// Passing this fragment as the listener sends item changes from the grid through
		// valueChanged to the host.
		gridView.setAdapter(new OptionItemAdapter(getActivity(), mOption, this));

		Button nextBtn = (Button) rootView.findViewById(R.id.workflow_next);
		Button prevBtn = (Button) rootView.findViewById(R.id.workflow_prev);
		// The buttons exist only in some layouts; if either one is missing, neither button gets a
		// theme, text or listener.
		if (nextBtn != null && prevBtn != null) {
			// Set theme with background colors for buttons
			nextBtn.setBackground(VHService.getInstance()
					.hotelDefinition.currentTheme
					.getForwardButtonBackground());
			prevBtn.setBackground(VHService.getInstance()
					.hotelDefinition.currentTheme.getBackButtonBackground());

			nextBtn.setText(VHLanguageService.getInstance().stringForKey(
					"NEXT"));
			// An exception from the host is logged, and the back button then keeps its inflated
			// text.
			try {

				// On the first position back is labelled CANCEL; in ProductOptionListActivity,
				// back at position 0 leads to cancelWorkflow.
				if (mCallbacks.getCurrentActivatedPosition() == 0) {
					prevBtn.setText(VHLanguageService.getInstance()
							.stringForKey("CANCEL"));
				} else {
					prevBtn.setText(VHLanguageService.getInstance()
							.stringForKey("BACK"));
				}
			} catch (Exception e) {
				VHService.logE(e);
			}

			nextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					VHService.log("ProductOptionDetailFragment:next button pressed");
					// check that the selection of this option is valid
					boolean valid = true;
					VHCatalogueOption option;
					option = mOption;
					VHService.log("option.value=" + option.optionValue);
					// The wheel index starts at zero, so minValue is added to it; for example,
					// with minValue 1 and wheel item 3 the stepper value becomes 4.
					if (option.optionType == VHSelectionType.VHSelectionTypeNumericStepper) {
						WheelView wv = (WheelView) rootView
								.findViewById(R.id.number_picker);
						mOption.stepperValue = wv.getCurrentItem()
								+ mOption.minValue;
						option.stepperValue = mOption.stepperValue;
					} else if (option.optionType == VHSelectionType.VHSelectionTypeSingle
							|| option.optionType == VHSelectionType.VHSelectionTypeMultiple) {
						int selectedCount = 0;
						for (VHCatalogueOptionItem optionItem : option.optionItems) {
							if (optionItem.isSelected)
								selectedCount++;
						}
						VHService.log("selectedCount=" + selectedCount);
						VHService.log("isRequired=" + option.isRequired);
						VHService.log("type=" + option.optionType);
						// A selection is valid when its count reaches minValue and, for a required
						// single-selection option, at least one item is chosen; for example, a
						// required single option with minValue 0 and nothing selected fails, and
						// so does a multiple option with minValue 2 and one selection.
						valid = selectedCount >= option.minValue;
						valid = valid
								&& (option.optionType != VHSelectionType.VHSelectionTypeSingle
										|| selectedCount >= 1 || !option.isRequired);
						if (!valid) {
							// Show alert
							AlertDialog.Builder alertDialogBuilder;
							alertDialogBuilder = new AlertDialog.Builder(
									getActivity());
							// The message names 1 for single selection and minValue otherwise, and
							// it replaces "%i" in the localized text.
							int minCount = 1;
							if (option.optionType != VHSelectionType.VHSelectionTypeSingle)
								minCount = option.minValue;
							alertDialogBuilder
									.setMessage(
											VHLanguageService
													.getInstance()
													.stringForKey(
															"PRODUCT_OPTION_LIST_VALIDATION_ERROR")
													.replace("%i",
															"" + minCount))
									.setPositiveButton(
											VHLanguageService.getInstance()
													.stringForKey("OK"),
											new DialogInterface.OnClickListener() {
												// The OK button only closes the dialog, and the user
												// stays on this page.
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
												}
											}).show();

							// Returning here means nextPressed is not called while the selection
							// is invalid.
							return;
						}
					} else {
						// Validate the selection specifics
						valueChanged(null,
								OptionItemAdapter.isNextEnabled(option));
					}
					// This is reached for steppers, for valid single or multiple selections and
					// for any other type; for other types the enabled state is sent first, but
					// next still goes ahead whatever isNextEnabled returned.
					mCallbacks.nextPressed();

				}

			});
			prevBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					VHService.log("previous pressed here");
					// The host decides what back means, for example moving to the previous option
					// or cancelling the workflow.
					mCallbacks.previousPressed();

				}
			});
		}
		for (int i = 0; i < gridView.getCount(); i++) {
			gridView.getChildAt(i);

		}
		mRootView = rootView;

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		VHService.log("ProductOptionDetailFragment::onResume() "
				+ mOption.getName());
		VHService.log("pageId=" + pageId);
		// Only the page whose pageId equals the listener's current item sends its enabled state,
		// so other fragments in the same host do not overwrite it.
		if (mCallbacks instanceof ProductOptionDetailActivity && slider != null) {
			if (mandatoryFieldListener.getCurrentItem() == pageId) {
				valueChanged(null, OptionItemAdapter.isNextEnabled(mOption));
			}
		}if (mCallbacks instanceof ProductOptionListActivity) {
			if (mandatoryFieldListener.getCurrentItem() == pageId) {
				valueChanged(null, OptionItemAdapter.isNextEnabled(mOption));
			}
		}

	}

	@Override
	public void valueChanged(String newValue, boolean enableNext) {
		if (mandatoryFieldListener != null) {
			mandatoryFieldListener.valueChanged(newValue, enableNext);
		}
	}

	@Override
	public int getCurrentItem() {
		// This delegates to the host and needs mandatoryFieldListener to be set.
		VHService
				.log("ProductOptionListFragment::getCurrentItem() returning "
						+ mandatoryFieldListener.getCurrentItem());
		return mandatoryFieldListener.getCurrentItem();
	}

	@Override
	public void update() {

	}
}
