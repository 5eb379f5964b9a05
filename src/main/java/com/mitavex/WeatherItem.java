/*
 * A LinearLayout that shows one VHForecast. setupWithForecast inflates the weather_item layout,
 * adds it to fill this view, and fills in the translated day name, description, whole-degree
 * temperatures and an icon chosen by name. Each call adds another inflated copy, so calling it
 * twice shows two stacked forecasts.
 */
package com.mitavex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

public class WeatherItem extends LinearLayout {

	private Context mContext;
	
	public WeatherItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
	}
	
	public void setupWithForecast(VHForecast forecast) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with a null root drops the layout parameters of the XML root, so explicit
		// MATCH_PARENT parameters are passed when adding the view.
		LinearLayout weatherLayout = (LinearLayout) inflater.inflate(R.layout.weather_item,
			       null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		this.addView(weatherLayout, params);
		
		TextView txt_day = (TextView) weatherLayout.findViewById(R.id.txt_day);
		TextView txt_condition = (TextView) weatherLayout.findViewById(R.id.txt_condition);
		TextView txt_maxC = (TextView) weatherLayout.findViewById(R.id.txt_maxC);
		TextView txt_maxF = (TextView) weatherLayout.findViewById(R.id.txt_maxF);
		TextView txt_minC = (TextView) weatherLayout.findViewById(R.id.txt_minC);
		TextView txt_minF = (TextView) weatherLayout.findViewById(R.id.txt_minF);
		
		// dayOfWeek is used as a language key, not shown directly.
		txt_day.setText(VHLanguageService.getInstance().stringForKey(forecast.dayOfWeek));
		txt_condition.setText(forecast.getWeatherDescription());
		// The int cast cuts off the fraction toward zero, so 21.8 shows as "21" and -3.7 as "-3",
		// followed by the translated unit suffix.
		txt_maxC.setText((int)forecast.maxTemperatureInC + VHLanguageService.getInstance().stringForKey("CELSIUS"));
		txt_maxF.setText((int)forecast.maxTemperatureInF + VHLanguageService.getInstance().stringForKey("FAHRENHEIT"));
		txt_minC.setText((int)forecast.minTemperatureInC + VHLanguageService.getInstance().stringForKey("CELSIUS"));
		txt_minF.setText((int)forecast.minTemperatureInF + VHLanguageService.getInstance().stringForKey("FAHRENHEIT"));
		
		ImageView image = (ImageView) weatherLayout.findViewById(R.id.im_weather);
		// The icon resource id is looked up from the forecast's image name through
		// VHService.getLocalDrawable.
		image.setImageResource(VHService.getLocalDrawable(mContext, forecast.getImageName()));
	}
}
