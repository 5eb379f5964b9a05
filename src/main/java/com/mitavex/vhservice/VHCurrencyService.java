/*
 * Converts integer prices by the selected currency's ratio and formats them with that currency's
 * locale, through a lazily created process-wide singleton. updateCurrency must run before
 * getPriceString or getCurrentLocale, because the current currency starts as null and both read
 * its fields. Switching currency also clears VHService's cache.
 */
package com.mitavex.vhservice;

import android.os.Build;

import com.mitavex.vhmodel.VHCurrency;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class VHCurrencyService {
// ====< Public API >==================================================
	
	public static String getPriceString(int price) {
		// first, convert price into the new currency
		double convertedPrice = convertIntoCurrentCurrency(price);
		
		// The currency's locale decides the symbol, the separators and the number of decimal
		// places.
		NumberFormat fmt = NumberFormat.getCurrencyInstance(VHCurrencyService.getInstance().getCurrentLocale());
		// reapply the format's decimal symbols
        DecimalFormatSymbols symbols = ((DecimalFormat) fmt).getDecimalFormatSymbols();
        ((DecimalFormat) fmt).setDecimalFormatSymbols(symbols);
		return fmt.format(convertedPrice);
	}
	
	/**
	 * Both price and ratio are in hundredths: a price of 12345 with a ratio of 150 gives 123.45 ×
	 * 1.5 = 185.175. The math is done in float precision before the currency format rounds it.
	 */
	private static double convertIntoCurrentCurrency(int price) {
		VHCurrency currency = VHCurrencyService.getInstance().getCurrentCurrency();
		float ratio = (float)(currency.ratio / 100.0);
		float originalprice = (float)(price / 100.0);
		return originalprice * ratio;
	}

	public VHCurrency getCurrentCurrency() {
        return currentCurrency;
    }
	
	public void updateCurrency(VHCurrency currency) {
		// Clearing the VHService cache after the switch keeps anything cached under the previous
		// currency from being served again.
		currentCurrency = currency;
		VHService.log("CHANGING CURRENCY AND ITS :"+currency);
		// clear all cache
		VHService.getInstance().clearCache();
	}
	
	public Locale getCurrentLocale() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // forLanguageTag needs hyphens, so "en_GB" becomes "en-GB". The older path splits
            // "en_GB" into language and country.
            return Locale.forLanguageTag(currentCurrency.locale.replace("_","-"));
        }
        else {
            String[] parts = currentCurrency.locale.split("_");
            // A locale string without an underscore, such as "fr", gives a language-only Locale.
            return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
	}
	
	// ----------------------------------------------------------------
	// Singleton, so makes constructor private
	// ----------------------------------------------------------------
	private VHCurrencyService() {}

	/**
	 * Double-checked locking on the volatile field creates a single instance; the lock is taken on
	 * VHService.class rather than on this class.
	 */
	public static VHCurrencyService getInstance() {
		if (instance == null) {
			synchronized (VHService.class) {
				if (instance == null) {
					instance = new VHCurrencyService();
				}
			}
		}
		return instance;
	}

// ====< Member Variable >===========================================
	
	private VHCurrency currentCurrency = null;
	private static volatile VHCurrencyService instance = null;
	
}
