/*
 * Shows one page of menu tiles in a grid, set up through newInstance with the items, the column
 * and row counts and the row height. The grid's size is computed from these values and dimension
 * resources. A tap on a search-feature item goes to the hosting activity's SearchButtonListener;
 * any other item has its name stored on the service and its activity opened. notifyWeatherUpdate
 * passes a forecast on to the grid's adapter once the view exists.
 */
package com.mitavex.pager;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mitavex.vhactivity.MenuItemAdapter;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SearchButtonListener;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHNavigationItemFeature;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhutil.OnItemSingleClickListener;

import java.util.ArrayList;

public final class MenuItemsPageFragment extends VHFragment {

  private GridView mGridview;
  private ArrayList<VHGenericNavigableItem> navigableItems;
  private SearchButtonListener mCallbacks;
  private int numberOfColumns = 2;
  private int numberOfRows = 2;
  private int rowHeight = 200;

  /**
   * The values are stored in fields, not in an arguments Bundle. An instance made any other way
   * keeps the defaults of 2 columns, 2 rows, a height of 200 and no items.
   */
  public static MenuItemsPageFragment newInstance(
      ArrayList<VHGenericNavigableItem> contents, int numberOfColumns,
      int numberOfRows, int rowHeight) {
    MenuItemsPageFragment f = new MenuItemsPageFragment();
    f.navigableItems = contents;
    f.numberOfColumns = numberOfColumns;
    f.numberOfRows = numberOfRows;
    f.rowHeight = rowHeight;

    return f;
  }

  /**
   * The click handler reads this field at click time. The adapter is only built from the field in
   * onCreateView.
   */
  public void setItems(ArrayList<VHGenericNavigableItem> contents) {
    navigableItems = contents;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof SearchButtonListener)) {
      throw new IllegalStateException(
          "Activity must implement fragment's callbacks. FOR SEARCH");
    }
    // From here until onDetach, mCallbacks holds the activity.
    mCallbacks = (SearchButtonListener) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // The layout is inflated with no parent.
    ViewGroup page = (ViewGroup) inflater.inflate(R.layout.menu_page, null);
    mGridview = (GridView) page.findViewById(R.id.menu_page_gridview);
    mGridview.setNumColumns(numberOfColumns);

    MenuItemAdapter menuItemAdapter = new MenuItemAdapter(getActivity(),
        navigableItems, rowHeight);

    mGridview.setAdapter(menuItemAdapter);
    mGridview.setOnItemClickListener(new OnItemSingleClickListener() {
      public void onClicked(AdapterView<?> parent, View v, int position,
          long id) {
        
        VHGenericNavigableItem navigableItem = navigableItems.get(position);
        // When mCallbacks is null, as after onDetach, even a search item takes the else branch and
        // is opened as an activity.
        if (mCallbacks != null
            && navigableItem.feature == VHNavigationItemFeature.VHNavigationItemFeatureSearch) {
          mCallbacks.searchButtonPressed();
        } else {
          // The item name is put on the shared service instance before its activity is started.
          VHService.getInstance().selectedItemTitle = navigableItem.getName();
          VHIntentService.loadActivity(getActivity(), navigableItem);
        }
      }
    });

    page.setAnimationCacheEnabled(true);

    // getDimension returns pixels as a float, and each value is cut to an int.
    int ITEM_WIDTH = (int) getResources().getDimension(R.dimen.menu_item_width);
    int horizontalPadding = (int) getResources().getDimension(
        R.dimen.menu_grid_horizontal_padding);
    int verticalPadding = (int) getResources().getDimension(
        R.dimen.menu_grid_vertical_padding);

    ViewGroup.LayoutParams lp = mGridview.getLayoutParams();
    // For example, 2 columns with an item width of 100 and a padding of 10 give a width of 2*100 +
    // 1*10 = 210. 2 rows of 200 with a vertical padding of 10 give a height of 400 + 4*10 = 440.
    lp.width = numberOfColumns * ITEM_WIDTH + (numberOfColumns - 1)
        * horizontalPadding;
    lp.height = rowHeight * numberOfRows + (numberOfRows + 2) * verticalPadding;

    mGridview.setLayoutParams(lp);
    return page;
  }

  public void notifyWeatherUpdate(VHForecast forecast) {
    // Before onCreateView there is no grid, so the forecast is dropped.
    if (mGridview != null) {
      MenuItemAdapter adapter = ((MenuItemAdapter) mGridview.getAdapter());
      adapter.notifyWeatherUpdate(forecast);
      VHService.log("2. WeatherUpdate Event in MenuItemsPageFragment.");
    }

  }
}
