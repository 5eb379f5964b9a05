/*
 * Callbacks that a workflow screen uses to report navigation, cancellation, option selection and
 * cart additions, and to query the current product and position.
 */
package com.mitavex.workflow;

import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueProduct;

public interface WorkflowEventListener 
{
	void nextPressed();
	void previousPressed();
	void cancelWorkflow();
	void addToCart(VHCatalogueProduct product);
	int  getCurrentActivatedPosition();
	VHCatalogueProduct getCurrentProduct();
	void onItemSelected(VHCatalogueOption option);
}
