/*
 * One day's weather forecast read from JSON. It holds temperatures in both Celsius and Fahrenheit,
 * the date and its upper-case day name, and an image code that yields both a drawable name and a
 * language key. The drawable itself is not loaded here; callers store it with setDrawable and read
 * it back with getDrawable.
 */
package com.mitavex.vhmodel;

import android.graphics.drawable.Drawable;

import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHLanguageService;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class VHForecast {

	public Date date;
	private String imageName, descriptionLanguageKey;
	public float maxTemperatureInC;
	public float minTemperatureInC;
    public float maxTemperatureInF;
    public float minTemperatureInF;
	public String weatherDescription;
	public String dayOfWeek;
	private Drawable drawable;

	public void updateFromJSONObject(JSONObject json) {

		String imageStringFromJSON = json.optString("Image");
		// For an Image value of "rain", the key becomes WEATHER_FORECAST_RAIN and the image name
		// becomes weather_mm_rain; both case conversions use the default locale.
		descriptionLanguageKey = "WEATHER_FORECAST_"
				+ imageStringFromJSON.toUpperCase(Locale.getDefault());

		this.maxTemperatureInC = (float) json.optDouble("MaxTempratureInC");
        this.maxTemperatureInF = (float) json.optDouble("MaxTempratureInF");
		this.minTemperatureInC = (float) json.optDouble("MinTempratureInC");
        this.minTemperatureInF = (float) json.optDouble("MinTempratureInF");
        this.imageName = "weather_mm_" + imageStringFromJSON.toLowerCase(Locale.getDefault());
		this.date = VHDateService
				.getDateFromJsonString(json.optString("ForecastDate"));
		this.dayOfWeek = VHDateService.getDayStringFromDate(this.date).toUpperCase(
				Locale.getDefault());
	}

	public String getImageName() {
		return this.imageName;
	}

	public String getWeatherDescription() {
		return VHLanguageService.getInstance().stringForKey(descriptionLanguageKey);
	}

	public Drawable getDrawable() {
		return this.drawable;
	}
	
	public void setDrawable(Drawable d) {
		this.drawable = d;
	}

}
