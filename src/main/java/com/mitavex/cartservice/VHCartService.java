/*
 * Keeps one process-wide cart: a list of VHCartItem that other classes read and change directly,
 * plus int totals in cents. addProductToCart wraps a product unless it is flagged as being edited
 * from the cart, logging it and sending an analytics event, while removeProductFromCart and clear
 * shrink the list. serviceFee takes a single catalogue fee from the first product that needs one,
 * and printCartItems joins the product names for display.
 */
package com.mitavex.cartservice;

import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

public class VHCartService
{
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile VHCartService instance = null;

    public ArrayList<VHCartItem> cartItems = new ArrayList<VHCartItem>();
	VHCatalogue orderCatalogue;


    int costOfProductsInCart;
    public int totalCost=0;
    int serviceFee;

    private VHCartService()
    {
    	//hidden
    }
    
    /**
     * Empties the list and zeroes the three totals; orderCatalogue is left as it is.
     */
    public void clear()
    {
    	cartItems.removeAll(cartItems);
    	costOfProductsInCart = 0;
    	serviceFee = 0;
    	totalCost = 0;
    }

    
    /**
     * Returns null and adds nothing when the product is flagged isEditingFromCart, so callers must
     * check for null. The analytics event carries the current totalCost field, which this class
     * sets back to 0 only in clear.
     */
    public VHCartItem addProductToCart(VHCatalogueProduct product) {
    	
    	VHCartItem ret = null;
    	
    	if (!product.isEditingFromCart)
		{
			ret = new VHCartItem(product);
		
			//analytics
			VHService.getInstance().sendEvent("ORDER", "AddProductToCart", product.getName(), VHCartService.getInstance().totalCost);
		
			VHService.log("added to cart");
			for (int i = 0; i < product.options.size(); i++) {
				VHService.log("option " + product.options.get(i).getName() + "=" + product.options.get(i).optionValue);
			}
			cartItems.add(ret);
		
        }

		return ret;
    }
    
    
    
    public boolean removeProductFromCart(VHCartItem p)
    {
    	// ArrayList.remove uses equals, and VHCartItem defines none here, so p must be the very
    	// object that addProductToCart returned.
    	return cartItems.remove(p);
    }
    
    public void modifyCartItem(VHCatalogueProduct product)
    {
    	
    }

    /*
    * Returns int amount of the local currency (1 USD / 100)
    * */
    public int serviceFee()
    {
        // The fee is charged once per cart: the loop stops at the first item whose product has
        // catalogFeeApplicable and returns that product's catalogue amount. With three items where
        // only the second and third apply, the second item's catalogue sets the fee; with none, it
        // is 0.
        int localCurrency = 0;
        for (VHCartItem cartItem : cartItems) {
            VHCatalogueProduct product = cartItem.mProduct;
            if (product.catalogFeeApplicable)
            {
                localCurrency = product.catalogue.amountInCents;
                break;
            }
        }

        return localCurrency;
    }
    // returns a string summarizing the products added to the cart
    // using just the names of the products. Will return "" if nothing in cart
    public String printCartItems(){
        String returnString="";

        if (cartItems != null && cartItems.size()>0) {
            for (int i=0;i<cartItems.size();i++){
                returnString += cartItems.get(i).mProduct.getName();
                if (i<cartItems.size()-1) {   // doesn't add commas after final item
                    returnString += ", ";
                }
            }
        }
        return returnString;
    }

    /**
     * The outer check avoids locking once the instance exists; the inner check inside the lock
     * stops two threads that both saw null from each building one.
     */
    public static VHCartService getInstance()
    {
        if (instance == null) {
            synchronized (VHCartService.class) {
                if (instance == null) {
                    instance = new VHCartService();
                } 	
            }
        }
        return instance;
    }
}
