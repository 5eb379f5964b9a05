/*
 * Adapter that shows each option of a product as a row holding its name, using the localized
 * gravity with vertical centering. Rows are recycled through a holder kept in the view's tag, so
 * inflation and setting the font happen once per row view.
 */
package com.mitavex.workflow;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;

public class ProductOptionsListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private VHCatalogueProduct product;
	/**
	 * Starts at 0 and changes only through setSelectedIndex; getView compares it with each row's
	 * position.
	 */
	private int mSelectedIndex = 0;

	public ProductOptionsListAdapter(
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
		// Returns the VHCatalogueOption at that index, so the index must be within the product's
		// options.
		return product.options.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Returns the stored selected index rather than the row's position, so every row reports
		// the same id.
		return mSelectedIndex;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ListRowHolder holder;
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
			holder.itemNameTextView.setTextColor(layoutInflater.getContext().getResources().getColor(
					R.color.text_black));
		else
			holder.itemNameTextView.setTextColor(layoutInflater.getContext().getResources().getColor(
					R.color.text_black));

		String nameString = product.options.get(position).getName();

		holder.itemNameTextView.setText(nameString);
		holder.itemNameTextView.setGravity(VHLanguageService.getInstance()
				.getGravityAlignment()
				| Gravity.CENTER_VERTICAL);

		return convertView;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.mSelectedIndex = selectedIndex;
	}

}
