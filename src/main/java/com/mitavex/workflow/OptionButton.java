/*
 * A Button that mirrors its selected state into the catalogue option item attached to it.
 */
package com.mitavex.workflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhservice.VHService;

public class OptionButton extends Button{

	public VHCatalogueOptionItem optionItem;
	
	public OptionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		VHService.log("creating optionbutton");
		
	}
	public OptionButton(Context context) {
		super(context);
		VHService.log("creating optionbutton");
	}
	
	/**
	 * Writes the selection to optionItem.isSelected, which is the value
	 * ProductOptionDetailActivity counts when it checks the minimum selection. If no item is
	 * attached, only the view's state changes.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if(optionItem != null)
		{
			optionItem.isSelected = selected;
			VHService.log(optionItem.getName()+" optionItem.isSelected="+selected);
		}
		
	}

}
