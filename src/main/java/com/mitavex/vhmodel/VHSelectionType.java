/*
 * Lists twelve selection and input kinds; unlike the message and request enums it defines no
 * conversion from numbers.
 */
package com.mitavex.vhmodel;

public enum VHSelectionType {
	
	VHSelectionTypeNONE,
	VHSelectionTypeSingle,
	VHSelectionTypeMultiple,
	VHSelectionTypeTextReadOnly,
	VHSelectionTypeTextInput,
	VHSelectionTypeDate,
	VHSelectionTypeTime,
	VHSelectionTypeDateTime,
	VHSelectionTypeDateTimeOrNow,
	VHSelectionTypeNumericStepper,
	VHSelectionTypeTextInputSingleLine,
	VHSelectionTypeTextInputForm;

}
