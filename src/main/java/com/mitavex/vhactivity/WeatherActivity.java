/*
 * Shows a weather screen: it sets up the title, tiled background and optional header image, then
 * asks VHService for weather data and binds each parsed forecast to one of five WeatherItem views
 * from the layout. The result arrives in a Block callback. On success the JSON fills the forecasts
 * list, and a phone or tablet routine binds the items and animates them into place. On a failed
 * fetch or any parse error, the loading overlay is hidden and the screen closes through
 * onBackPressed.
 */
package com.mitavex.vhactivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.VHImageHelper;
import com.mitavex.WeatherItem;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherActivity extends VHActivityWithHeader
{
	private VHGenericNavigableItem mNavItem;
	/**
	 * Timing values in milliseconds: each following item starts ANIM_DELAY_INCREMENT later and, on
	 * tablets, runs ANIM_DURATION_INCREMENT longer (or shorter in RTL).
	 */
	private final int ANIM_DELAY_BASE = 1000;
	private final int ANIM_DURATION_BASE = 300;
	private final int ANIM_DELAY_INCREMENT = 100;
	private final int ANIM_DURATION_INCREMENT = 50;
	ArrayList<WeatherItem> weatherItems;
	private ArrayList<VHForecast> forecasts = new ArrayList<VHForecast>();
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        VHService.getInstance().sendScreen("Weather");
        // Set content view and context
        setContentView(R.layout.activity_weather);
        mContext=this;
        // Add background if exists
        VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_HOME_PAGE);
        String imageURL = page.contentImageUrl();
        if (imageURL!=null) {
			ImageOptions options;
			AQuery aq = new AQuery(this);
			options = new ImageOptions();
			options.memCache = true;
			options.targetWidth = findViewById(R.id.im_weather_bg).getWidth();
			aq.id(R.id.im_weather_bg).image(imageURL, options); 
		}
        //set background
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.weather_relative_layout);
    	mainLayout.setBackgroundDrawable(VHImageHelper.getBitmapDrawableWithRepeatXY(R.drawable.bg_master, getApplicationContext()));
    	TextView titleTextView = (TextView)findViewById(R.id.txt_title);
    	titleTextView.setText(VHLanguageService.getInstance().stringForKey("WEATHER_SCREEN_BREADCRUMB_TITLE"));
    	titleTextView.setGravity(Gravity.CENTER_VERTICAL | VHLanguageService.getInstance().getGravityAlignment());
    	//get nav item
    	mNavItem = (VHGenericNavigableItem)IntentHelper.getObjectForKey("KEY_NAVITEM");
        // The overlay stays up until a setup routine or an error path calls hideLoading.
        showTransLoading("");
        // The five views are collected in layout order before the fetch starts, because both setup
        // routines index into this list by forecast position.
        weatherItems = new ArrayList<WeatherItem>();
        WeatherItem weatherItem = (WeatherItem)findViewById(R.id.weather_item1);
        weatherItems.add(weatherItem);
        weatherItem = (WeatherItem)findViewById(R.id.weather_item2);
        weatherItems.add(weatherItem);
        weatherItem = (WeatherItem)findViewById(R.id.weather_item3);
        weatherItems.add(weatherItem);
        weatherItem = (WeatherItem)findViewById(R.id.weather_item4);
        weatherItems.add(weatherItem);
        weatherItem = (WeatherItem)findViewById(R.id.weather_item5);
        weatherItems.add(weatherItem);
        //request data
        VHService.getInstance().fetchWeather(new Block() {
			@Override
			public void successBlock(Object param) {
				try {
					// Every character outside printable ASCII (space through tilde) is removed
					// before parsing, so control and non-ASCII characters never reach the JSON
					// parser.
					String weatherString = param.toString().replaceAll("[^\\x20-\\x7e]","");
					VHService.log("Weather Data: " + weatherString);
					JSONObject jsonObject = new JSONObject(weatherString);
					// optJSONArray returns null when Forecasts is absent, so the loop then throws
					// and the catch below closes the screen.
					JSONArray forecastsJSONArray = jsonObject.optJSONArray("Forecasts");
					for (int i = 0; i<forecastsJSONArray.length();i++) {
						VHForecast forecast = new VHForecast();
						forecast.updateFromJSONObject(forecastsJSONArray.getJSONObject(i));
						forecasts.add(forecast);
					}
					if (VHService.isTablet(mContext))
						setupWeatherItemsForTablet();
					else
						setupWeatherItemsForPhone();
					hideLoading();
				} catch (Exception e) {
					// Any parse or binding error ends like a failed fetch, including more than
					// five forecasts overrunning weatherItems.
					VHService.logE(e);
					hideLoading();
					onBackPressed();
					return;
				}
				
			}
			@Override
			public void failureBlock(Object param) {
				VHService.logE("Error in Weather Activity!", null);
				hideLoading();
				onBackPressed();
				return;
			}
		});
	}
	
	/**
	 * Binds forecasts in order and slides each item up from 1000 pixels below its place, with
	 * start delays of 1000, 1100, 1200 ms and so on.
	 */
	void setupWeatherItemsForPhone(){
		long delay = ANIM_DELAY_BASE;
		for (int i = 0; i<forecasts.size();i++) {
			WeatherItem weatherItem = weatherItems.get(i);
			weatherItem.setupWithForecast(forecasts.get(i));
			weatherItem.setTranslationY(ANIM_DELAY_BASE);
			ObjectAnimator slideUpAnimation = ObjectAnimator.ofFloat(weatherItem, "translationY", 0);
			slideUpAnimation.setStartDelay(delay);
			slideUpAnimation.start();
			delay += ANIM_DELAY_INCREMENT;
		}
		hideLoading();
		
	}
	
	/**
	 * Slides items in horizontally from one screen width away, from the right in LTR and from the
	 * left in RTL. In LTR, item i starts at 1000+100i ms and lasts 300+50i ms. In RTL the values
	 * start at 1500 and 550 ms and shrink: with five forecasts, item 0 (the last forecast) starts
	 * at 1500 ms for 550 ms, and item 4 (the first forecast) starts at 1100 ms for 350 ms.
	 */
	void setupWeatherItemsForTablet(){
		int animDistance = VHService.getScreenWidthInPixels(this);
		long delay = ANIM_DELAY_BASE;
		long duration = ANIM_DURATION_BASE;
		boolean isRTL = VHLanguageService.getInstance().getCurrentLanguage().isRTL;
		int forecastsCount = forecasts.size();
		if (isRTL) {
			delay = ANIM_DELAY_BASE+ANIM_DELAY_INCREMENT*5;
			duration = ANIM_DURATION_BASE+ANIM_DURATION_INCREMENT*5;
			animDistance = -1*animDistance;
		}
		for (int i = 0; i<forecastsCount;i++) {
			//order is reversed in RTL
			VHForecast forecastToBind;
			// In RTL the forecasts are bound back to front, so item i shows forecast count-1-i.
			if (!isRTL)
				forecastToBind = forecasts.get(i);
			else forecastToBind = forecasts.get(forecastsCount-1-i);
			WeatherItem weatherItem = weatherItems.get(i);
			weatherItem.setupWithForecast(forecastToBind);
			weatherItem.setTranslationX(animDistance);
			ObjectAnimator animatorR = ObjectAnimator.ofFloat(weatherItem, "translationX", 0);
			animatorR.setStartDelay(delay);
			animatorR.setDuration(duration);
			animatorR.start();
			if (!isRTL){
				delay += ANIM_DELAY_INCREMENT;
				duration += ANIM_DURATION_INCREMENT;
			} else {
				delay -= ANIM_DELAY_INCREMENT;
				duration -= ANIM_DURATION_INCREMENT;
			}
		}
		hideLoading();
		
	}
	
}
