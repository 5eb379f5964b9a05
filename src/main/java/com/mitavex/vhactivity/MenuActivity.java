/*
 * Shows the main menu as pages of icon grids in a ViewPager. onCreate loads the home page
 * background, sets up the action bar and a hidden device-info tap target, then asks the service
 * for navigation items; on success mUpdateUI waits until the window has a real size before
 * createPages splits the shared item list into MenuItemsPageFragment pages sized to fit the pager.
 * The static currentItem carries the selected page across pause, resume and new instances of the
 * activity. onResume registers this activity for weather updates, which weatherDidChange passes on
 * to every page fragment.
 */
package com.mitavex.vhactivity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.DeviceInfoDialog;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.pager.IconFragmentAdapter;
import com.mitavex.pager.MenuItemsPageFragment;
import com.mitavex.settings.GlobalSettings;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHNavigationItemFeature;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;

import java.util.ArrayList;

public class MenuActivity extends VHActivityWithHeaderFooter implements
		SearchButtonListener {

	/**
	 * Static, so it outlives a single activity instance; written in onPause and applied in
	 * onResume and again once the pages are built.
	 */
	public static int currentItem = 0;

	ViewPager mPager;

	IconFragmentAdapter mAdapter = new IconFragmentAdapter(
			getSupportFragmentManager());

	/**
	 * Only a starting value; createPages replaces it with columns times rows.
	 */
	private int MAX_ITEMS_PER_PAGE = 10;

	/**
	 * Starting values only; initializeGridParams overwrites both from dimension resources before
	 * each grid calculation.
	 */
	private int ITEM_WIDTH = 225;
	private int ITEM_HEIGHT = 180;

	private final Handler mHandler = new Handler();
	private final Runnable mUpdateUI = new Runnable() {
		public void run() {

			VHService.log("MenuActivity::mUpdateUI()");

			// The grid size depends on the window's measured size, so while the decor view still
			// reports zero width or height the runnable reposts itself every 100 ms.
			if (MenuActivity.this.getWindow().getDecorView().getHeight() <= 0
					|| MenuActivity.this.getWindow().getDecorView().getWidth() <= 0)
				mHandler.postDelayed(mUpdateUI, 100);
			else
				// if we are tablet, we might be in portrait
				if (VHService.isTablet(MenuActivity.this)
						&& MenuActivity.this.getWindow().getDecorView()
								.getHeight() > MenuActivity.this.getWindow()
								.getDecorView().getWidth())
					mHandler.postDelayed(mUpdateUI, 100);
				else
					createPages();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		VHService.log("MenuActivity::onCreate()");
		
		VHService.getInstance().sendScreen("Main Menu");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		showTransLoading("Menu Loading");

		VHPage homePage = VHService.getInstance().getPageWithKey(
				VHService.KEY_HOME_PAGE);
		if (homePage != null && homePage.contentImageUrl() != null) {
			AQuery aq = new AQuery(this);
			ImageOptions options = new ImageOptions();
	        options.memCache = true;
	        options.fileCache = true;
	        options.targetWidth = findViewById(R.id.im_menu_bg).getWidth();
			VHService.log("loading main menu background image " + homePage.contentImageUrl());
			aq.id(R.id.im_menu_bg).image(homePage.contentImageUrl(), options);
		}

		if (GlobalSettings.BUILD_CONFIG.DEBUG) {

			actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_DISABLED);

			actionBarHelper.addResetButton(this);

		} else {

			// With the source selector on, the return button goes back; otherwise it is disabled.
			// The title is cleared in both cases.
			if ( VHService.getInstance().sourceSelectorEnabled )
			{
				actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_BACK);
				actionBarHelper.setTitle("");
			}
			else
			{
				actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_DISABLED);
				actionBarHelper.setTitle("");
			}
		}

		setupDeviceInfoWindow();
		
		// The callbacks may run off the main thread, so success posts mUpdateUI to the handler;
		// failure leaves the screen through onBackPressed, which respects the source selector.
		VHService.getInstance().fetchNavigationItems(new Block() {

			@Override
			public void successBlock(Object arg) {
				VHService.log("MenuActivity::fetchNavigationItems()::successBlock");
				MenuActivity.this.mHandler.post(mUpdateUI);
			}

			@Override
			public void failureBlock(Object arg) {
				VHService.log("MenuActivity::fetchNavigationItems()::failureBlock");
				VHService.logE("ERROR NavigationsItems", arg);
				MenuActivity.this.onBackPressed();
			}
		});

	}

	private void setupDeviceInfoWindow() {

		findViewById(R.id.dummy).setOnClickListener(new View.OnClickListener() {
			// Counts taps on the hidden view; a background thread sets it back to 0 one second
			// after the last tap that did not reach five.
			private volatile int toucheCounter = 0;
			private Thread counterReseter;

			private void startCounterReseter() {
				// Interrupting the previous reset thread makes it skip its reset, so the
				// one-second window restarts on each tap: five taps each under a second apart open
				// the dialog, while any longer pause starts the count again.
				if (counterReseter != null) {
					counterReseter.interrupt();
				}
				counterReseter = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							toucheCounter = 0;
						} catch (InterruptedException e) {
						}
					}
				});

				counterReseter.start();
			}

			@Override
			public void onClick(View v) {
				toucheCounter++;
				if (toucheCounter >= 5) {
					// alert with device info
					DeviceInfoDialog deviceInfoDialog = new DeviceInfoDialog(
							MenuActivity.this);
					deviceInfoDialog.show();
					VHService.getInstance().screenTimeOutOn = true;
					toucheCounter = 0;

				} else {
					startCounterReseter();
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		if (VHService.getInstance().sourceSelectorEnabled)
			VHIntentService.handleBackPress(this);
		else
			super.onBackPressed();
	}

	@Override
	public void onDestroy() {

		VHService.log("MenuActivity::onDestroy()");
		mHandler.removeCallbacks(mUpdateUI);

		super.onDestroy();
	}

	@Override
	public void onPause() {

		VHService.log("MenuActivity::onPause()");

		super.onPause();

		try {
			// mPager stays null until createPages runs, so pausing before the pages exist lands in
			// the catch and is only logged.
			currentItem = mPager.getCurrentItem();
		} catch (Exception e) {
			VHService.logE(e);
		}

	}

	@Override
	public void onStart() {

		VHService.log("MenuActivity onStart()");

		super.onStart();
	}

	/**
	 * It returns an array list of items which will exist in a single menu page
	 * 
	 * @param from index of the first item
	 * @param to index after the last item
	 * @return
	 */
	private ArrayList<VHGenericNavigableItem> createGrid(int from, int to) {

		ArrayList<VHGenericNavigableItem> items = new ArrayList<VHGenericNavigableItem>();

		for (int i = from; i < to; i++) {
			// Reads from the service's shared item list; indexes must lie within its size, as
			// createPages ensures.
			VHGenericNavigableItem currItem = VHService.getInstance().hotelDefinition.navigableItems
					.get(i);
			items.add(currItem);

			// Only the first weather item seen is stored in the application, because an existing
			// value is never replaced.
			if (currItem.feature
					.equals(VHNavigationItemFeature.VHNavigationItemFeatureWeather))
				if (VHApplication.getInstance().getWeatherItem() == null)
					VHApplication.getInstance().setWeatherItem(currItem);

		}

		return items;
	}

	private void initializeGridParams() {
		// Dimensions come back in pixels as floats and are truncated to int.
		ITEM_WIDTH = (int) getResources().getDimension(R.dimen.menu_item_width);
		ITEM_HEIGHT = (int) getResources().getDimension(
				R.dimen.menu_item_height);

		VHService.log("ITEM_WIDTH:" + ITEM_WIDTH + " ITEM_HEIGHT:" + ITEM_HEIGHT);
	}

	private void createPages() {

		VHService.log("MenuActivity::createPages()");

		mPager = (ViewPager) findViewById(R.id.pager);

		// Posted to the pager so its width and height are measured before the grid is worked out.
		mPager.post(new Runnable() {

			@Override
			public void run() {

				initializeGridParams();

				int itemHeight = ITEM_HEIGHT;

				int pagerWidth = mPager.getWidth();
				int pagerHeight = mPager.getHeight();

				int paddingWidth = (int) getResources().getDimension(
						R.dimen.menu_grid_horizontal_padding);
				int paddingHeight = (int) getResources().getDimension(
						R.dimen.menu_grid_vertical_padding);

				// This adds to the field itself, but initializeGridParams resets it first, so
				// padding never builds up across repeated calls.
				ITEM_WIDTH += paddingWidth;
				itemHeight += paddingHeight;

				// Example: a 1000 px pager with 225 + 25 px items gives 4 columns; a 500 px pager
				// with 180 + 20 px rows gives 2 rows, so 8 items per page.
				int numberOfColumns = pagerWidth / ITEM_WIDTH;
				int numberOfRows = pagerHeight / itemHeight;

				VHService.log("pagerHeight=" + pagerHeight + " rowHeight="
						+ itemHeight + " numberOfRows:" + numberOfRows);

				// The minimum of two columns and two rows keeps MAX_ITEMS_PER_PAGE at four or
				// more, so the paging loop always moves forward.
				if (numberOfColumns < 2)
					numberOfColumns = 2;

				if (numberOfRows < 2)
					numberOfRows = 2;

				MAX_ITEMS_PER_PAGE = numberOfColumns * numberOfRows;

				// Clears earlier pages so a second call does not append duplicates.
				mAdapter.removeAllPages();

				int from = 0;
				int to = VHService.getInstance().hotelDefinition.navigableItems
						.size();

				// Example: 19 items at 8 per page give the pages [0,8), [8,16) and [16,19); only
				// the last page is partial.
				while (from < to) {

					int max = from + MAX_ITEMS_PER_PAGE;
					max = max > to ? to : max;

					MenuItemsPageFragment mf = MenuItemsPageFragment
							.newInstance(createGrid(from, max), numberOfColumns,
									numberOfRows, itemHeight);
					mAdapter.addPage(mf);

					from += MAX_ITEMS_PER_PAGE;
					if (from > to)
						from = to;

				}

				mPager.setAdapter(mAdapter);
				// Keeps up to four pages on each side of the current one alive.
				mPager.setOffscreenPageLimit(4);

				hideLoading();

				// Footer messages are shown only on the first menu load and only for a user with
				// userNavEnabled.
				if (VHService.getInstance().isLoadingMenuFirstTime) {

					VHUser currentUser = VHService.getInstance()
							.getCurrentUser();

					if (currentUser != null
							&& currentUser.userNavEnabled) {
						showFooterWithInitMessages();
					}
				}


				VHSubscriptionService.getInstance().checkWeather();

				if ( VHService.getInstance().sourceSelectorEnabled )
					actionBarHelper.setTitle(VHLanguageService.getInstance().stringForKey("USER_MENU_DESTINATIONS"));

				test();
				
				// Restores the saved page; this must come after setAdapter, or there are no pages
				// to select.
				mPager.setCurrentItem(currentItem);
			}

		});

		// Runs straight away, before the posted runnable builds the pages; the flag is cleared
		// first so the search opens only once.
		if ( VHService.getInstance().shouldShowSearchWindow )
		{
			VHService.getInstance().shouldShowSearchWindow = false;
			searchButtonPressed();
		}
	}

	private void test() {
	}

	private void showFooterWithInitMessages() {

		// The lite build skips the notification check.
		if (!VHService.isLiteApplication)
			VHSubscriptionService.getInstance().checkNotifications();

	}

	@Override
	public void onResume() {
		super.onResume();

		// On the first resume the pager does not exist yet; createPages restores the page later.
		if (mPager != null)
			mPager.setCurrentItem(currentItem);

		if (VHService.getInstance().newOrderPlaced) {
			VHService.getInstance().newOrderPlaced = false;

			if (!VHService.isLiteApplication)
				VHSubscriptionService.getInstance().checkNotifications();
		}

		// A cart still holding items when the menu comes back is logged as an analytics event,
		// with the total cost truncated to long; the cart is then emptied on every resume.
		if (VHCartService.getInstance().cartItems != null
				&& VHCartService.getInstance().cartItems.size() > 0 )
		{
			VHService.getInstance().sendEvent(
					"ORDER",
					"ClearOrder-MenuPress",
					VHCartService.getInstance().printCartItems(),
					(long) VHCartService.getInstance().totalCost);
		}

		VHCartService.getInstance().clear();

		// Registers for the weather topic on each resume and then asks for a check, whose result
		// arrives through weatherDidChange.
		VHSubscriptionService.getInstance().addObserver(this,
				VHSubscriptionService.TOPIC.TOPIC_WEATHER);
		VHSubscriptionService.getInstance().checkWeather();
	}

	@Override
	public void weatherDidChange(VHForecast myForecast) {
		VHService.log("weatherimagename=" + myForecast.getImageName());
		// Passes the forecast to every page held by the adapter, not only the visible one.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			MenuItemsPageFragment pageFragment = (MenuItemsPageFragment) mAdapter
					.getItem(i);
			pageFragment.notifyWeatherUpdate(myForecast);
			VHService
					.log("1. WeatherUpdate Event in MenuActivity.");
		}
	}

	@Override
	public void searchButtonPressed() {
		VHService.log("PRESSING SEARCH BUTTON CAUGHT BY THE MENU");
		// The standard Activity call that starts the search UI.
		onSearchRequested();
	}


}
