/*
 * Wraps one catalogue product placed in the cart and derives from its options a readable summary
 * and prices in cents. selectedOptionsString walks the product's options in order, turning stepper
 * values, stored UTC date/time strings (through getDateTime) and the names of selected items into
 * one comma-joined string. totalCost and additionalCost sum amountInCents over every selected
 * option item, and totalCost also adds the product's own amount. Building the summary can change
 * the product, since getDateTime writes the current UTC time into any empty date option.
 */
package com.mitavex.cartservice;

import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.VHDateFormat;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHService;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class VHCartItem {

	public VHCatalogueProduct mProduct;

	public VHCartItem(VHCatalogueProduct product)
	{
		mProduct = product;
	}

	/**
	 * Reads option.optionValue as a UTC timestamp in the form yyyy-MM-dd'T'HH:mm:ss'Z' and
	 * reformats it with formatOutput, whose pattern and time zone the caller sets. When the value
	 * is null or empty it returns VHDateService's current date string and stores the current UTC
	 * time in the option, so the next call formats that stored time instead. A value that fails to
	 * parse also returns the current date string but is left unchanged.
	 */
	private String getDateTime(VHCatalogueOption option, VHDateFormat formatOutput)
	{
		String nowLaterString;
		if (option.optionValue == null || option.optionValue.length() == 0) {
			nowLaterString = VHDateService.getCurrentDateString();
			//for it to be set to right now, stored in UTC (Z) time as the other date values are
			VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			option.optionValue = sdf.format(new Date());
		} else {
			VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));//it was stored in UTC (Z) time, so convert back to that timezone to read it

            try {
				Date date = sdf.parse(option.optionValue);
				// For example, a value stored as 14:00 UTC, shown through the "h:mm a" pattern in
				// a UTC+2 zone, reads 4:00 PM.
				nowLaterString = formatOutput.format(date);//this is going to show it WHERE THE HOTEL is
			} catch (ParseException e) {
				//fall back to the current date
                nowLaterString = VHDateService.getCurrentDateString();
			}
		}
		return nowLaterString;

	}

	/**
	 * Each option adds at most one piece per type, except item options, which add one name per
	 * selected item; for example, a stepper at 2 followed by an option with "Large" selected gives
	 * "2, Large". Returns "" when no option adds anything.
	 */
	public String selectedOptionsString()
	{
		String ret = "";

		for (VHCatalogueOption option : mProduct.options)
		{
			// DateTimeOrNow options are only logged here; below they fall through to the
			// selected-item branch.
			if (option.optionType == VHSelectionType.VHSelectionTypeDateTimeOrNow) {
				VHService.log("creating string nowlater " + option.optionValue);
			}

			if (option.optionType == VHSelectionType.VHSelectionTypeNumericStepper) {
				// The separator goes in only after the first piece, so the result never starts
				// with ", ".
				if (ret.length() > 0) {
					ret += ", " + option.stepperValue;
				} else {
					ret += "" + option.stepperValue;
				}
			} else
			if (option.optionType == VHSelectionType.VHSelectionTypeDate) {
				VHDateFormat dfDisplay = new VHDateFormat("MMMM dd yyyy");
				// Date options are displayed in the hotel's time zone even though they are stored
				// in UTC.
				dfDisplay.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);

				String nowLaterString = getDateTime(option, dfDisplay);

				ret += (ret.length() > 0)?(", " + nowLaterString):(""+nowLaterString);// separator

			} else
			if (option.optionType == VHSelectionType.VHSelectionTypeDateTime) {
				VHService.log("making datetime");
				VHService.log("option.optionValue=" + option.optionValue);

				VHDateFormat dfDisplay = new VHDateFormat("MMMM dd yyyy h:mm a");
				dfDisplay.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);

				String nowLaterString = getDateTime(option, dfDisplay);

				ret += (ret.length() > 0)?(", " + nowLaterString):(""+nowLaterString);// separator

			} else
				if (option.optionType == VHSelectionType.VHSelectionTypeTime) {

                VHDateFormat dfDisplay = new VHDateFormat("h:mm a");
                dfDisplay.setTimeZone(VHService.getInstance().hotelDefinition.timeZone);

                String nowLaterString = getDateTime(option, dfDisplay);

                ret += (ret.length() > 0)?(", " + nowLaterString):(""+nowLaterString);// separator

			} else {

				// Every other option type, including DateTimeOrNow, adds the names of its selected
				// items.
				for (VHCatalogueOptionItem optionItem : option.optionItems) {

					if (optionItem.isSelected) {
						if (ret.length() > 0) {
							ret += ", " + optionItem.getName();
						} else {
							ret = optionItem.getName();
						}

					}

				}
			}
		}

		return ret;
	}


	/*
	* Return total cost as an integer number of local currency
	* ie, localCurrency * 100 (for cents...)
	* */
	public int totalCost()
	{
		// For example, a product amount of 1000 with selected items of 250 and 150 gives 1400.
		int cost = 0;
		for (VHCatalogueOption option : mProduct.options)
		{
			for (VHCatalogueOptionItem optionItem : option.optionItems)
			{
				if (optionItem.isSelected)
				{
					cost += optionItem.amountInCents;
				}
			}
		}

		return mProduct.amountInCents + cost;
	}
	
	/**
	 * Same sum as totalCost without the product's own amount, so totalCost always equals
	 * mProduct.amountInCents plus this value.
	 */
	public int additionalCost()
	{
		int cost = 0;
		for (VHCatalogueOption option : mProduct.options)
		{
			for (VHCatalogueOptionItem optionItem : option.optionItems)
			{
				if (optionItem.isSelected)
				{
					cost += optionItem.amountInCents;
				}
			}
		}
		
		return cost;
	}
}
