/*
 * Builds the JSON order payload from a catalogue and the shared cart singleton. The constructor
 * stores the catalogue and then immediately calls getOrderJSON, so orderJsonObject is a snapshot
 * of cart and option state at construction. Later changes only show up if getOrderJSON is called
 * again. Each cart item becomes an object holding ProductId and SelectedOptions, and the
 * catalogue's own options become OrderOptions. Both loops use the same per-type rules to turn an
 * option into an Items array.
 */
package com.mitavex.workflow;

import com.mitavex.cartservice.VHCartItem;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHOrder 
{
	public VHCatalogue catalogue;
	public JSONObject orderJsonObject;
	
	public VHOrder (VHCatalogue cat)
	{
		this.catalogue=cat;
		// The catalogue must be assigned first because getOrderJSON reads catalogue.uri and
		// catalogue.options.
		orderJsonObject=getOrderJSON();
	}
	
	public JSONObject getOrderJSON()
	{
		org.json.JSONObject orderJson=null;
		try
		{
		
			orderJson = new org.json.JSONObject();
		
			orderJson.put("CatalogueURI",catalogue.uri);
			orderJson.put("LanguageId", VHLanguageService.getInstance().getCurrentLanguage().identifier);
			
			org.json.JSONArray itemsJson=new org.json.JSONArray();
			
			for (VHCartItem cartItem : VHCartService.getInstance().cartItems)
			{
				org.json.JSONObject itemJsonObject=new org.json.JSONObject();
				itemJsonObject.put("ProductId",cartItem.mProduct.id);
				
				org.json.JSONArray selectedOptionArray=new org.json.JSONArray();
				
				VHService.log("putting together json for "+cartItem.mProduct.getName());
				
				// now need to get all the selected items
				for (VHCatalogueOption option : cartItem.mProduct.options)
				{
					if (option.optionType==VHSelectionType.VHSelectionTypeDateTimeOrNow)
						VHService.log("noworlater");
					
					VHService.log(option.getName()+"='"+option.optionValue+"'");

					if (option.optionType==VHSelectionType.VHSelectionTypeDateTimeOrNow)
						VHService.log("noworlaterend");

					
					// selected Option
					org.json.JSONObject selectedOption=new org.json.JSONObject();
					
					// selected Items
					org.json.JSONArray selectedItemArray=new org.json.JSONArray();
				
					// Free-text and date/time types add their optionValue only when it is
					// non-empty. Single-line text is handled in its own branch here and is added
					// even when empty.
					if ((option.optionType==VHSelectionType.VHSelectionTypeTextInput) // treat as multiline
						|| (option.optionType==VHSelectionType.VHSelectionTypeDate)
						|| (option.optionType==VHSelectionType.VHSelectionTypeDateTime)
						|| (option.optionType==VHSelectionType.VHSelectionTypeDateTimeOrNow)
						|| (option.optionType==VHSelectionType.VHSelectionTypeTime))
					{
						if (option.optionValue.length()>0)
						{
							// Simple value
							selectedItemArray.put(option.optionValue);
						}
					}
					else if (option.optionType==VHSelectionType.VHSelectionTypeNumericStepper)
					{
						// The stepper value is sent as a string here, but the order-level loop
						// puts it as a number.
						selectedItemArray.put(option.stepperValue+"");
					}
					else if (option.optionType==VHSelectionType.VHSelectionTypeTextInputSingleLine) 
					{
						selectedItemArray.put(option.optionValue);
					}
					else if (option.optionType==VHSelectionType.VHSelectionTypeTextInputForm) 
					{
						// one entry per form field
						for(VHCatalogueOptionItem optionItem : option.optionItems)
						{
							// Every form field's value is sent in item order, selected or not, so
							// the receiver can match entries by position.
							selectedItemArray.put(optionItem.optionValue);
						}
					}
					else
					{
						// The remaining types are selection lists, which send item ids rather than
						// values. With two items of which only the second is selected, Items holds
						// just the second item's id.
						for(VHCatalogueOptionItem optionItem : option.optionItems)
						{
							if (optionItem.isSelected)
							{
								selectedItemArray.put(optionItem.id);
							}
						}
					}
					// Options with nothing chosen are left out entirely, so a product with no
					// choices gets an empty SelectedOptions array.
					if (selectedItemArray.length()>0)
					{
						selectedOption.put("Items", selectedItemArray);
						selectedOption.put("OptionId", option.id);
						selectedOptionArray.put(selectedOption);
					}
				}
				itemJsonObject.put("SelectedOptions",selectedOptionArray);
				itemsJson.put(itemJsonObject);
			}
			orderJson.put("OrderItems",itemsJson);
			
			ArrayList<VHCatalogueOption> catalogueOptions= catalogue.options;
			
			org.json.JSONArray optionsJsonArray=new org.json.JSONArray();
			VHService.log("putting together orderoptions");
			// Order-wide options use the same mapping as the per-product options, except that
			// single-line text shares the non-empty check.
			for (VHCatalogueOption option : catalogueOptions)
			{
				VHService.log(option.getName()+"="+option.optionValue);
				
				org.json.JSONArray itemsArray=new org.json.JSONArray();
			
				org.json.JSONObject optionJsonObject=new org.json.JSONObject();
			
				if ((option.optionType==VHSelectionType.VHSelectionTypeTextInput)
					|| (option.optionType==VHSelectionType.VHSelectionTypeTextInputSingleLine)
					|| (option.optionType==VHSelectionType.VHSelectionTypeDate)
					|| (option.optionType==VHSelectionType.VHSelectionTypeDateTime)
					|| (option.optionType==VHSelectionType.VHSelectionTypeDateTimeOrNow)
					|| (option.optionType==VHSelectionType.VHSelectionTypeTime))
				{
					if (option.optionValue.length()>0)
					{
						VHService.log("setting the option value "+option.optionValue);
						// always treated as a option item
						itemsArray.put(option.optionValue);
					}
				}
				else if (option.optionType==VHSelectionType.VHSelectionTypeNumericStepper)
				{
					itemsArray.put(option.stepperValue);
				}
				else if (option.optionType==VHSelectionType.VHSelectionTypeTextInputForm) 
				{
					VHService.log("found form");
					// one entry per form field
					for(VHCatalogueOptionItem optionItem : option.optionItems)
					{
						VHService.log("putting form item id "+optionItem.id+" where text="+optionItem.optionValue);
						itemsArray.put(optionItem.optionValue);
					}
				}
				else
				{	
					for(VHCatalogueOptionItem optionItem : option.optionItems)
					{
						if (optionItem.isSelected)
						{
							itemsArray.put(optionItem.id);
						}
					}
				}			
				if (itemsArray.length()>0)
				{
					optionJsonObject.put("Items", itemsArray);
					optionJsonObject.put("OptionId", option.id);
					optionsJsonArray.put(optionJsonObject);
				}
			}
			orderJson.put("OrderOptions", optionsJsonArray);
			
			VHService.log("Order JSON:"+orderJson);
		
		}
		catch (Exception e)
		{
			VHService.logE("ERROR in VHOrder:",e);
			// Any failure, such as a null optionValue throwing at length(), makes the whole result
			// null rather than partial, so callers must check for null.
			orderJson=null;
		}
		return orderJson;
	}
}
