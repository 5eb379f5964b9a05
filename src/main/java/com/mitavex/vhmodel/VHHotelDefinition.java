/*
 * Holds the hotel's configuration: endpoint URLs, locales, time zone and theme, plus the
 * languages, pages, currencies and navigation items built from server JSON. updateWithJSONObject
 * parses the URLs and then fetches the current theme asynchronously, and reports to the caller's
 * Block only once the theme arrives or fails. updateWithRootObject fills the content lists and may
 * set the current language. updateNavItems replaces the navigation item list. Results come back
 * through successBlock/failureBlock rather than as return values.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VHHotelDefinition {
	private String TAG_HOTEL_DEFINITION = "TAG_HOTEL_DEFINITION";
	
    public String timeZoneString;
	public ArrayList<VHLanguage> languages;
	public ArrayList<VHPage> pages = new ArrayList<VHPage>();
	public ArrayList<VHCurrency> currencies;
	public TimeZone timeZone;
    public VHTheme currentTheme;
    
	/**
	 * Maps a locale code to that locale's URL; it is filled by updateWithJSONObject and read by
	 * urlForLanguageWithCode.
	 */
	public Map<String, URL> localesMap;
	public URL settingsUrl;
	public URL initialiseUrl;
	public URL syncUrl;
	public URL loginUrl;
	public URL logoutUrl;
	public URL orderUrl;
	public URL notificationsUrl;
	public URL navigationsUrl;
	public URL newsUrl;
	public URL searchUrl;
	public URL rootUrl;
	public URL apnsUrl;
	public URL themeUrl;

	public ArrayList<VHGenericNavigableItem> navigableItems;
	
	public String trackerId;

	/**
	 * A missing "locales" or "themes" object throws NullPointerException. A missing or malformed
	 * URL string throws MalformedURLException, since optString gives "" and new URL("") has no
	 * protocol. Either way the method throws before the theme fetch, and fields already set stay
	 * set.
	 */
	public void updateWithJSONObject(final JSONObject jsonObject, final Block block) throws Exception {
		localesMap = new HashMap<String, URL>();
		JSONObject localeJsonObject = jsonObject.optJSONObject("locales");
		Iterator<String> iter = localeJsonObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = localeJsonObject.optString(key);

			URL url = new URL(value);
			localesMap.put(key, url);
		}

		JSONObject themeObject = jsonObject.optJSONObject("themes");
		// Only the "iphone" entry of themes becomes themeUrl.
		this.themeUrl = new URL(themeObject.optString("iphone"));

		this.timeZoneString = jsonObject.optString("timezone");
		// An unrecognised ID makes TimeZone.getTimeZone return GMT rather than fail.
		this.timeZone = TimeZone.getTimeZone(this.timeZoneString);
		this.syncUrl = new URL(jsonObject.optString("sync"));
		this.settingsUrl = new URL(jsonObject.optString("settings"));
		this.orderUrl = new URL(jsonObject.optString("order"));
		this.notificationsUrl = new URL(jsonObject.optString("notifications"));
		this.loginUrl = new URL(jsonObject.optString("login"));
		this.logoutUrl = new URL(jsonObject.optString("logout"));
		this.initialiseUrl = new URL(jsonObject.optString("initialise"));
		this.navigationsUrl = new URL(jsonObject.optString("navigations"));
		this.newsUrl = new URL(jsonObject.optString("news"));
		this.searchUrl = new URL(jsonObject.optString("search"));
		this.rootUrl = new URL(jsonObject.optString("root"));
		this.apnsUrl = new URL(jsonObject.optString("apns"));

		// The caller's block runs only from this callback, so completion waits for the theme.
		// Success builds a new VHTheme and passes the parsed JSON on, while unparseable text goes
		// to failureBlock.
		VHService.getInstance().fetchCurrentTheme(new Block() {

			@Override
			public void successBlock(Object object) {
				currentTheme = new VHTheme(VHApplication.getContext().getResources());
				try {
					final JSONObject themeObject = new JSONObject(object.toString());
					currentTheme.updateFromJSONObject(themeObject);
					block.successBlock(themeObject);
				} catch (JSONException e) {
					VHService.logE(e);
					block.failureBlock(e);
				}
			}

			@Override
			public void failureBlock(Object object) {
				VHService.logE("Error Fetching Themes!" + object.toString(), null);
				block.failureBlock(object);
			}
		});
	}

	/**
	 * Replaces languages, pages and currencies with fresh lists on each call, and a missing array
	 * leaves its list empty. If no current language exists yet, the first listed language is set
	 * and its outcome passed to block. With no languages, get(0) throws, and the catch reports it
	 * through failureBlock.
	 */
	public void updateWithRootObject(JSONObject jsonObject, Block block) {
		VHService.log("updating with root object " + jsonObject.toString());
		try {
			languages = new ArrayList<VHLanguage>();
			JSONArray arrayOfLanguages = jsonObject.optJSONArray("Languages");
			if (arrayOfLanguages != null) {
				for (int i = 0; i < arrayOfLanguages.length(); i++) {
					JSONObject row = arrayOfLanguages.optJSONObject(i);

					VHLanguage language = new VHLanguage(row);
					languages.add(language);
				}
			}

			pages = new ArrayList<VHPage>();
			JSONArray arrayOfPages = jsonObject.optJSONArray("Pages");
			if (arrayOfPages != null) {

				for (int i = 0; i < arrayOfPages.length(); i++) {
					JSONObject row = arrayOfPages.optJSONObject(i);
					VHPage page = new VHPage(row);
					pages.add(page);
				}
			}

			currencies = new ArrayList<VHCurrency>();
			JSONArray arrayOfCurrencies = jsonObject.optJSONArray("Currencies");

			if (arrayOfCurrencies != null) {
				for (int i = 0; i < arrayOfCurrencies.length(); i++) {
					JSONObject row = arrayOfCurrencies.optJSONObject(i);
					VHCurrency currency = new VHCurrency(row);

					this.currencies.add(currency);
					// Only the first currency in the array becomes the active currency, replacing
					// any earlier one on every call.
					if (i == 0) {
						VHCurrencyService.getInstance().updateCurrency(currency);
					}
				}
			}

			VHLanguage currentLanguage = VHLanguageService.getInstance().getCurrentLanguage();
			if (currentLanguage == null) {
				VHLanguageService.getInstance().updateCurrentLanguage(this.languages.get(0), new Block() {

					@Override
					public void successBlock(Object object) {
						block.successBlock(object);
					}

					@Override
					public void failureBlock(Object object) {
						block.failureBlock(object);
					}
				});
			} else {
				block.successBlock("currentLanguage is already set.");
			}
		} catch (Exception ex) {
			VHService.logE("", ex);
			block.failureBlock(ex);
		}
	}

	/**
	 * Returns null for an unknown code, and needs updateWithJSONObject to have run first so that
	 * localesMap exists.
	 */
	public URL urlForLanguageWithCode(String code) throws MalformedURLException {
		return this.localesMap.get(code);
	}

	/**
	 * The response's string form must be a JSON object, and a missing "NavigationItems" gives an
	 * empty list. Each element must be a JSONObject or the cast throws. Items are built in a local
	 * list and assigned at the end, so a failure keeps the previous navigableItems.
	 */
	public void updateNavItems(Object response) throws JSONException {
		JSONObject json = new JSONObject(response.toString());
		JSONArray navigationItems = json.optJSONArray("NavigationItems");

		ArrayList<VHGenericNavigableItem> items = new ArrayList<VHGenericNavigableItem>();
		for (int i = 0; navigationItems != null && i < navigationItems.length(); i++) {
			JSONObject itemObject = (JSONObject) navigationItems.get(i);
			VHGenericNavigableItem item = new VHGenericNavigableItem();
			item.updateFromJSONObject(itemObject);
			items.add(item);
		}
		this.navigableItems = items;
	}
}
