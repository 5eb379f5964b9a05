package com.mitavex.vhservice;

import com.mitavex.vhactivity.VHApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

//subclass of SimpleDateFormat and built so we can always ensure a TimeZone will be applied
public class VHDateFormat extends SimpleDateFormat
{
// ====< Static Constant >===========================================

	static Locale locale = VHApplication.getInstance().getResources().getConfiguration().locale;

// ====< Serial >====================================================

	private static final long serialVersionUID = 1L;

// ====< Constructor >===============================================

	public VHDateFormat(String pattern)
	{
		super(pattern, locale);
		// Requires hotelDefinition to be loaded. The default locale is read once at class load, so
		// later configuration changes are not picked up.
		setTimeZone(VHService.getInstance().hotelDefinition.timeZone);
	}

	public VHDateFormat(String pattern, Locale locale)
	{
		super(pattern, locale);
		setTimeZone(VHService.getInstance().hotelDefinition.timeZone);
	}
}
