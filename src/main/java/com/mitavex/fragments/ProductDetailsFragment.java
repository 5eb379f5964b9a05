/*
 * Shows one product's details in a ProductItemView, taking the product and its catalogue from
 * IntentHelper when constructed and putting both back for later reads. onCreate reports a screen
 * view named after the product, and onCreateView builds the view from those two objects.
 */
package com.mitavex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.ProductItemView;
import com.mitavex.pager.VHFragment;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHService;

public class ProductDetailsFragment extends VHFragment {
    VHCatalogueProduct mProduct;
    VHCatalogue mCatalogue;

    public ProductDetailsFragment()
    {
        // Both objects must be in IntentHelper before construction, and both are put back under
        // their keys for the system's re-creation of this fragment.
        mProduct = (VHCatalogueProduct) IntentHelper.getObjectForKey("KEY_PRODUCT");
        //set the object back...
        IntentHelper.addObjectForKey(mProduct, "KEY_PRODUCT");
        mCatalogue = (VHCatalogue) IntentHelper.getObjectForKey("KEY_CATALOGUE");
        IntentHelper.addObjectForKey(mCatalogue, "KEY_CATALOGUE");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mProduct must not be null here, since its name is read for the screen report.
        VHService.getInstance().sendScreen("Product Details: " + mProduct.getName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        VHService.log("ONCREATE FOR PRODUCT and CARTENABLED IS: " + mCatalogue.cartEnabled);
        // The view is built with the container's context, so container must not be null.
        return new ProductItemView(container.getContext(), mProduct, mCatalogue);
    }
}
