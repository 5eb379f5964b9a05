/*
 * Shows one catalogue group as a phone list: row 0 is a header with the group's image and name,
 * and row i shows product i-1. setupWithGroup must run before the view is built, because the
 * adapter reads mGroup and mCatalogue. Tapping a product row makes it the selected product,
 * redraws rows so only that row is selected, passes the product to the hosting
 * CataloguePhoneActivity and scrolls around it; a row's plus button opens that product's details.
 * Every scroll state change asks the activity to hide its groups, and both calls cast the host to
 * CataloguePhoneActivity.
 */
package com.mitavex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueGroup;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

public class CataloguePhoneListFragment extends Fragment {
	
	/**
	 * Set only by setupWithGroup; until then they are null.
	 */
	VHCatalogueGroup mGroup;
	VHCatalogue mCatalogue;
	/**
	 * Last tapped product, compared by reference in getView to mark its row; null means no row is
	 * selected.
	 */
	VHCatalogueProduct selectedProduct = null;




	public CataloguePhoneListFragment()
	{
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//we need to return a listview here..
		ListView listView = (ListView)inflater.inflate(R.layout.catalog_phone_list_view, container, false);
		
		// Final so the click listener can call notifyDataSetChanged after changing
		// selectedProduct.
		final ProductTextLayoutListAdapter adapter = new ProductTextLayoutListAdapter(getActivity());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				//position 0 is the image view at the top..
				if (index>0) {
					VHCatalogueProduct p;

					// The header takes position 0, so list index i maps to product i-1.
					p = mGroup.products.get(index - 1);

					selectedProduct = p;
                    adapter.notifyDataSetChanged();

					setProductDetailsForTextLayout(p);

					//scroll listview up to the clicked view item, and bottom up to 1 item below
					int firstVisible = listView.getFirstVisiblePosition();
					int lastVisible = listView.getLastVisiblePosition();
					// If the tapped row is at or next to the top visible row, scroll to the row
					// above it, and if it is at or next to the bottom, scroll to the row below it;
					// for example, with rows 3 to 10 visible, tapping 4 scrolls to 3 and tapping 9
					// scrolls to 11.
					if (index<=(firstVisible+1)){
						listView.smoothScrollToPosition(index - 1);
					}
					if (index>=(lastVisible-1)){
						listView.smoothScrollToPosition(index + 1);
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

				// Runs on each change of scroll state, such as starting to drag, flinging or
				// coming to rest.
				CataloguePhoneActivity activity = (CataloguePhoneActivity) getActivity();
				activity.hideGroups();
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
		
		return listView;
	}
	
	public void setupWithGroup(VHCatalogueGroup group, VHCatalogue catalogue)
	{
		mGroup = group;
		mCatalogue = catalogue;
	}


    private void setProductDetailsForTextLayout(VHCatalogueProduct product)
    {
		CataloguePhoneActivity activity = (CataloguePhoneActivity)getActivity();
        activity.setProductDetailsForTextLayout(product);
    }

	private class ProductTextLayoutListAdapter extends BaseAdapter {
		private Context mContext;

		public ProductTextLayoutListAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// One more than the product count, for the header row.
			return mGroup.products.size() + 1;
		}

		public Object getItem(int position) {
			return position == 0 ? null : mGroup.products.get(position - 1);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are recycled through the holder stored as the view's tag, and one view can
		 * move between header and product rows, so every call sets each part's visibility again.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			RowViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				view = inflater.inflate(R.layout.catalogue_text_row, null);

				//do the lookups
				holder = new RowViewHolder(mContext);
				holder.mainContents = (RelativeLayout)view.findViewById(R.id.cell_contents);

				holder.backgroundImageView = (ImageView)view.findViewById(R.id.bg_imageview);

				holder.titleTextView = (TextView)view.findViewById(R.id.title_textView);
				holder.priceTextView = (TextView)view.findViewById(R.id.price_textView);

				holder.plusTextView = (TextView)view.findViewById(R.id.plus_textview);

                holder.imageTitleTextView = (TextView)view.findViewById(R.id.title_textview_image);

				holder.imageContents = (RelativeLayout)view.findViewById(R.id.cell_image_contents);


				// Must follow the lookups, since setupClick uses plusTextView.
				holder.setupClick();

				view.setTag(holder);
			} else {
				holder = (RowViewHolder) view.getTag();

			}

			//setup the cell...
			if (position == 0)
			{
				holder.mainContents.setVisibility(View.GONE);
				holder.imageContents.setVisibility(View.VISIBLE);

				//fetch the image for the group and set it up
				AQuery imgQuery = new AQuery(mContext);

				ImageOptions options = new ImageOptions();
				options.memCache = true;

				String imageURL = mGroup.contentImageUrl();
                holder.backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The width is read at bind time, and a view that has not been laid out yet
                // reports 0.
                options.targetWidth = holder.backgroundImageView.getWidth();
                imgQuery.id(holder.backgroundImageView).image(imageURL, options);

				holder.titleTextView.setVisibility(View.VISIBLE);
                holder.imageTitleTextView.setText(mGroup.getName());

                holder.priceTextView.setVisibility(View.INVISIBLE);

				holder.plusTextView.setVisibility(View.INVISIBLE);

			} else {
				holder.mainContents.setVisibility(View.VISIBLE);
				holder.imageContents.setVisibility(View.GONE);
				holder.titleTextView.setVisibility(View.VISIBLE);
				holder.priceTextView.setVisibility(View.VISIBLE);
				holder.plusTextView.setVisibility(View.VISIBLE);

				VHCatalogueProduct p = mGroup.products.get(position - 1);

				holder.titleTextView.setText(p.getName());
				// The plus button is hidden when the product's action is disabled or the
				// catalogue's cart is disabled; neither check shows it again, since the branch
				// start makes it visible.
				if (p.actionEnabled == false)
				{
					holder.plusTextView.setVisibility(View.INVISIBLE);
				}

				String priceString = p.getStringForLocalCurrency();
				// A product without a price string shows its short description in the price slot.
				if (priceString.length() == 0)
				{
					holder.priceTextView.setText(p.getShortDescription());
				} else {
					holder.priceTextView.setText(p.getStringForLocalCurrency());
				}

				if (!mCatalogue.cartEnabled)
				{
					holder.plusTextView.setVisibility(View.INVISIBLE);
				}

				holder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
				holder.priceTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
				// Title and price use the language's normal gravity, while the plus button uses
				// the reversed one (true).
				holder.plusTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment(true));

				//need to reverse the relative alignment
				RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams)holder.titleTextView.getLayoutParams();
				// Title and price are aligned to the parent side chosen by the language service,
				// and the plus button to the opposite side.
				titleLayoutParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
				holder.titleTextView.setLayoutParams(titleLayoutParams);

				RelativeLayout.LayoutParams priceLayoutParams = (RelativeLayout.LayoutParams)holder.priceTextView.getLayoutParams();
				priceLayoutParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
				holder.priceTextView.setLayoutParams(priceLayoutParams);

				RelativeLayout.LayoutParams plusLayoutParams = (RelativeLayout.LayoutParams)holder.plusTextView.getLayoutParams();
				plusLayoutParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));//reverse
				holder.plusTextView.setLayoutParams(plusLayoutParams);

				view.setSelected(selectedProduct == p);

                // The plus listener is set once per view, so this field decides which product it
                // opens for the row currently bound.
                holder.product = p;

			}
			return view;
		}
	}
	
	/**
	 * Caches one row's views so findViewById runs only when a row is first inflated.
	 */
	private class RowViewHolder {
		TextView titleTextView;
		TextView priceTextView;
		TextView plusTextView;
		ImageView backgroundImageView;

        TextView imageTitleTextView;

		RelativeLayout mainContents;
		RelativeLayout imageContents;

        Context mContext;

		VHCatalogueProduct product;

        public RowViewHolder(Context context)
        {
            mContext = context;
        }

		public void setupClick()
		{
            plusTextView.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getPrimaryAccentBackground());
			plusTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//go to the product view
					product.catalogue = mCatalogue;
					VHIntentService.actionProduct(mContext, product);
					VHService.getInstance().sendScreen("Product Details: " + product.getName());
				}
			});
		}

	}
	
}
