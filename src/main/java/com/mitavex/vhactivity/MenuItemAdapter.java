/*
 * Supplies the grid cells for one menu page. Each new cell is inflated once, its child views are
 * kept in a ViewHolder stored as the view's tag, and recycled cells reuse that holder. The weather
 * item shows a forecast icon and two temperatures once notifyWeatherUpdate has supplied a
 * forecast; every other item, and the weather item before that, loads its thumbnail through AQuery
 * with a progress spinner. A static helper draws any View into a bitmap.
 */
package com.mitavex.vhactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHNavigationItemFeature;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

public class MenuItemAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;

	// Constructor
	public MenuItemAdapter(Context c) {
		// This constructor leaves the item list empty, so getCount returns 0.
		mContext = c;
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public MenuItemAdapter(Context c,
			ArrayList<VHGenericNavigableItem> navigableItems_, int rowHeight) {
		mContext = c;
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null list keeps the empty default, so getCount returns 0 instead of failing.
		if (navigableItems_ != null) {
			navigableItems = navigableItems_;
		}
	}

	public static Bitmap loadBitmapFromView(View v) {

		Bitmap b;
		// An unmeasured view is measured with no limits, so it takes its own content size, and is
		// then laid out and drawn at that size; a measured view is drawn at its layout params'
		// width and height instead.
		if (v.getMeasuredHeight() <= 0) {

			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			b = Bitmap.createBitmap(v.getMeasuredWidth(),
					v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(b);

			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			v.draw(c);

		} else {

			b = Bitmap.createBitmap(v.getLayoutParams().width,
					v.getLayoutParams().height, Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(b);

			v.layout(0, 0, v.getLayoutParams().width,
					v.getLayoutParams().height);
			v.draw(c);
		}

		return b;

	}

	public int getCount() {
		return navigableItems.size();
	}

	/**
	 * Items and ids are not exposed; getView finds each item by position only.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	private static class ViewHolder {
		ImageView imageview;
		TextView itemNameTextView;

		RelativeLayout weatherLayout;
		ImageView weatherImageView;
		TextView leftWeatherTextView;
		TextView rightWeatherTextView;

		ProgressBar progress;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Inflation and the findViewById lookups happen only for a new cell; the holder saved as
		// the tag lets recycled cells skip them.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.menu_item, null);

			holder = new ViewHolder();
			holder.imageview = (ImageView) convertView
					.findViewById(R.id.menu_item_imageView);

			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.menu_item_progress);
			holder.progress.setVisibility(View.INVISIBLE);

			holder.itemNameTextView = (TextView) convertView
					.findViewById(R.id.menu_item_textView);
			holder.itemNameTextView
					.setTypeface(VHFontManager.aileronRegular);

			holder.weatherLayout = (RelativeLayout) convertView
					.findViewById(R.id.weather_layout);
			holder.weatherImageView = (ImageView) convertView
					.findViewById(R.id.im_weather);
			holder.leftWeatherTextView = (TextView) convertView
					.findViewById(R.id.txt_left);
			holder.rightWeatherTextView = (TextView) convertView
					.findViewById(R.id.txt_right);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		VHGenericNavigableItem item = navigableItems.get(position);
		// The weather branch needs both the weather feature and a received forecast; without a
		// forecast the item falls through to the thumbnail branch.
		if (item.feature == VHNavigationItemFeature.VHNavigationItemFeatureWeather
				&& forecast != null) {

			// If it is the weather icon
			holder.weatherImageView
					.setImageResource(VHService.getLocalDrawable(
							mContext,
							forecast.getImageName()));
			// Temperatures are truncated to int and joined with a localized unit string, so 23.7
			// shows as 23 followed by the CELSIUS text.
			holder.leftWeatherTextView
					.setText((int) forecast.maxTemperatureInC
							+ VHLanguageService.getInstance().stringForKey("CELSIUS"));
			holder.rightWeatherTextView
					.setText((int) forecast.maxTemperatureInF
							+ VHLanguageService.getInstance().stringForKey("FAHRENHEIT"));

			VHService.log("Updated Weather Item in MenuItemAdapter.");
			holder.weatherLayout.setVisibility(View.VISIBLE);
			holder.itemNameTextView.setText(item.getName());
			holder.progress.setVisibility(View.INVISIBLE);
		} else {
			// Hidden explicitly because a recycled cell may have shown the weather layout before.
			holder.weatherLayout.setVisibility(View.INVISIBLE);

			AQuery aq = new AQuery(convertView);

			com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
			options.memCache = true;
			options.animation = AQuery.FADE_IN_NETWORK;
			options.targetWidth = holder.imageview.getWidth();

			aq.id(holder.imageview).progress(holder.progress).image(item.thumbnailUrl(), options);

			holder.itemNameTextView.setText(item.getName());
		}

		return convertView;
	}

	private Context mContext;

	/**
	 * Null until the first notifyWeatherUpdate; until then the weather item shows its thumbnail.
	 */
	private VHForecast forecast;

	/**
	 * Defaults to an empty list so getCount and getView work even when no items were given.
	 */
	private ArrayList<VHGenericNavigableItem> navigableItems = new ArrayList<VHGenericNavigableItem>();;

	public void notifyWeatherUpdate(VHForecast myForecast) {
		VHService.log("3. WeatherUpdate Event in MenuItemAdapter.");
		VHService.logE("Weather Did Change with Forecast:" + myForecast.getImageName() + " Igame Resource id="+VHService.getLocalDrawable(mContext, myForecast.getImageName()), null);
		// Storing the forecast before notifyDataSetChanged means the rebinding that follows takes
		// the weather branch.
		forecast = myForecast;
		this.notifyDataSetChanged();
	}

}
