/*
 * Callbacks for currency, language, user, cart, weather, network and notification changes, plus a
 * name for the observer.
 */
package com.mitavex;

import com.mitavex.vhmodel.VHForecast;

public interface VHObserver {

	void currencyDidChange();
	
	void languageDidChange();
	
	void userDidChange();
	
	void cartDidChange();
	
	void weatherDidChange(VHForecast data);
	
	void networkError();

	void notificationsDidChange(Object data);

	String getObserverName();
}
