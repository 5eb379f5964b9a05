/*
 * Lists the options of the product being configured, one row per option, and keeps track of which
 * option is active. Activating a row, whether by a tap or in code, calls the host's onItemSelected
 * with that option, which shows its detail. The host drives the next and previous steps through
 * setNextActivatedPosition and setPrevActivatedPosition: moving past the last option adds the
 * product to the cart, and moving back before the first option cancels the workflow. The product
 * is taken from KEY_PRODUCT in onCreate, and a product with no options goes to the cart at once.
 */
package com.mitavex.workflow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

/**
 * A list fragment representing a list of Products. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link ProductOptionDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the
 * {@link WorkflowEventListener} interface.
 */
public class ProductOptionListFragment extends ListFragment {

	/**
	 * Set in onAttach, which runs before onCreate, so the addToCart call in onCreate can use it;
	 * cleared in onDetach.
	 */
	private WorkflowEventListener mCallbacks;
	/**
	 * The row last tapped, or -1 before any tap; the inner adapter reads it when drawing rows.
	 */
	private int mSelectedIndex = -1;

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Starts at 0, so onResume activates the first option; it changes only through
	 * onListItemClick, which is also reached through setActivatedPosition.
	 */
	private int mActivatedPosition = 0;

	/**
	 * Null when nothing is stored under KEY_PRODUCT, and in that case no adapter is set.
	 */
	public VHCatalogueProduct mProduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The product is read and written back under KEY_PRODUCT. When editing from the cart, the
		// cart's own instance is edited. Otherwise a new VHCatalogueProduct built from it is used.
		// With none stored (the app's process re-created) the list stays empty.
		VHCatalogueProduct storedProduct = (VHCatalogueProduct) IntentHelper.getObjectForKey("KEY_PRODUCT");
		IntentHelper.addObjectForKey(storedProduct, "KEY_PRODUCT");
		if(storedProduct == null || storedProduct.isEditingFromCart)
			mProduct=storedProduct;
		else
			mProduct= new VHCatalogueProduct(storedProduct);
		
		if (mProduct != null) {
			ProductionOptionsListAdapter adapter = new ProductionOptionsListAdapter(
					getActivity(), mProduct);
			setListAdapter(adapter);
		}
		// With zero options there is nothing to choose, so the product is handed to the host's
		// addToCart at once.
		if(mProduct != null && mProduct.options.size()==0){
			mCallbacks.addToCart(mProduct);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-activating the position on each resume triggers a simulated click, so the host shows
		// the active option's detail again.
		setActivatedPosition(mActivatedPosition);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			VHService.log("restored");
			// The saved position is activated at once through the same simulated click, so the
			// matching detail is shown.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setSelector(R.color.transparent);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof WorkflowEventListener)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (WorkflowEventListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		mSelectedIndex = position;

		int selectedIndex = position;
		// Positions outside the options list are ignored and leave mActivatedPosition unchanged.
		if (selectedIndex >= 0 && selectedIndex < mProduct.options.size()) {
			VHCatalogueOption option = mProduct.options.get(selectedIndex);
			mCallbacks.onItemSelected(option);
			// Row 0 scrolls to the top, and any other row scrolls two rows further; for example,
			// tapping row 3 scrolls toward row 5 so that the next options come into view.
			if(selectedIndex==0)listView.smoothScrollToPosition(selectedIndex );
			else listView.smoothScrollToPosition(selectedIndex + 2);

			mActivatedPosition = position;

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is stored unless it equals ListView.INVALID_POSITION.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Always sets single-choice mode, whatever value is passed, so that setItemChecked marks
	 * exactly one row.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	public void setNextActivatedPosition() {
		// With 3 options, position 2 adds the product to the cart and position 1 moves to 2; with
		// no options, 0 >= -1 also goes to the cart.
		if (mActivatedPosition >= mProduct.options.size() - 1) {
			mCallbacks.addToCart(mProduct);
VHService.log("adding to cart");
for(int i=0;i<mProduct.options.size();i++)
	VHService.log("option "+mProduct.options.get(i).getName()+"="+mProduct.options.get(i).optionValue);
		} else
			setActivatedPosition(mActivatedPosition + 1);

	}

	public void setPrevActivatedPosition() {
		VHService.log("its here");
		// At position 0 there is no earlier option, so the host is asked to cancel the workflow.
		if (mActivatedPosition > 0)
			setActivatedPosition(mActivatedPosition - 1);
		else {
			mCallbacks.cancelWorkflow();
		}

	}

	public int getCurrentActivatedPosition() {
		return mActivatedPosition;
	}

	private void setActivatedPosition(int position) {
		VHService.log("position=" + position);
		// Does nothing if there is no product or the position is out of range.
		if (mProduct != null && position >= 0 && position < mProduct.options.size()) {

			// Simulate an item click at the selected position programmatically
			View viewToClick = getListView().getAdapter().getView(position,
					null, null);
			getListView().performItemClick(viewToClick, position, position);

			getListView().setSelection(position);

			// Marking the row as checked shows the single-choice highlight on the active option.
			getListView().setItemChecked(position, true);
		}
	}

	/**
	 * Draws each option name as a row, with the localized gravity plus vertical centering; getItem
	 * returns null, and getItemId returns 0 for every row.
	 */
	private class ProductionOptionsListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private VHCatalogueProduct product;

		public ProductionOptionsListAdapter(
				Context context,
				VHCatalogueProduct product) {
			super();
			this.product = product;
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		class ListRowHolder {
			TextView itemNameTextView;
		}

		@Override
		public int getCount() {
			return product.options.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ListRowHolder holder;
			// New rows are inflated and get a holder with the name view and font; recycled rows
			// reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ListRowHolder();
				convertView = layoutInflater.inflate(
						R.layout.product_option_list_row_item, null);
				holder.itemNameTextView = (TextView) convertView
						.findViewById(R.id.menu_item_textView);
				holder.itemNameTextView.setTypeface(VHFontManager.aileronRegular);
				convertView.setTag(holder);
			} else
				holder = (ListRowHolder) convertView.getTag();

			if (mSelectedIndex == position)
				holder.itemNameTextView.setTextColor(getResources().getColor(
						R.color.text_black));
			else
				holder.itemNameTextView.setTextColor(getResources().getColor(
						R.color.text_black));

			String nameString = product.options.get(position).getName();

			holder.itemNameTextView.setText(nameString);
			holder.itemNameTextView.setGravity(VHLanguageService.getInstance()
					.getGravityAlignment()
					| Gravity.CENTER_VERTICAL);

			return convertView;
		}

	}

}
