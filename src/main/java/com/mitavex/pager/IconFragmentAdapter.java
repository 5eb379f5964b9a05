/*
 * Supplies a pager with pages kept in a list that addPage fills and removeAllPages empties. The
 * page count and titles come from that list, and getItem casts each entry to
 * MenuItemsPageFragment.
 */
package com.mitavex.pager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.mitavex.vhactivity.R;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

public class IconFragmentAdapter extends FragmentPagerAdapter {

	protected static final int[] ICONS = new int[] { R.drawable.ic_launcher,
			R.drawable.ic_launcher };
	private ArrayList<VHFragment> mPageList = new ArrayList<VHFragment>();

	public IconFragmentAdapter(FragmentManager fm) {
		super(fm);

	}

	@Override
	public MenuItemsPageFragment getItem(int position) {
		VHService.log("ITEM=" + position);
		// A page added as any other VHFragment subclass throws ClassCastException here.
		return (MenuItemsPageFragment) mPageList.get(position);
	}

	@Override
	public int getCount() {
		return mPageList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mPageList.get(position).title;
	}

	public void addPage(VHFragment p) {
		mPageList.add(p);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

	public void removeAllPages() {
		mPageList.clear();

	}

}
