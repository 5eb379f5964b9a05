/*
 * Runs a catalogue screen. onCreate hides the body behind a loading overlay and loads the home
 * page's background image. It then fetches the content for the navigation item handed over through
 * IntentHelper and passes the document's "Catalogue" object to the abstract init. The helpers
 * below read that navigation item and catalogue to pick the starting group and product. They also
 * dim every product but a clicked one, slide the group strip in and out, and animate a cart slider
 * whose state onResume rebuilds from the cart service. Back navigation first undoes the dim
 * effect, then asks for confirmation before leaving with a non-empty cart.
 */
package com.mitavex.vhactivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.PagerContainer;
import com.mitavex.ProductItemView;
import com.mitavex.VHAnimationHelper;
import com.mitavex.VHGallery;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHProductsLayout;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CatalogueBaseActivity extends VHActivityWithHeader {
	/**
	 * Target state of the group strip; showHideGroups flips it as soon as a toggle is accepted,
	 * before the animation runs.
	 */
	Boolean mIsGroupsShown = false;
	/**
	 * Set by the animation start callback and cleared by the end callback; while true,
	 * showHideGroups ignores calls.
	 */
	Boolean mIsAnimating = false;
	 /**
	  * Cleared the first time getSelectedProductPosForFirstLoad uses the navigation item's product
	  * id, so later calls fall through to the default position.
	  */
	 boolean firstLaunch = true;
	  /**
	   * Guards showCartSlider and hideCartSlider so each animates only on a change of state;
	   * onResume resets it to false before deciding.
	   */
	  boolean isCartSliderUp = false;
	 RelativeLayout mCartSlider;
	 
	 VHCatalogue catalogue;

	 RelativeLayout btnShowGroup;
	 TextView groupNameTextView;
	 HorizontalScrollView groupHorizontalScrollView;
	 LinearLayout groupGallery;

	 LinearLayout productGallery;
	 VHGallery gallery;

	 PagerContainer mContainer;
	 VHGenericNavigableItem navItem;

	   /**
	    * onBackPressed compares this with clickedItemView: when both refer to the same view, back
	    * removes the dim effect instead of leaving.
	    */
	   ProductItemView selectedItemView;
	    ProductItemView clickedItemView;

	 /**
	  * Overlay faded in by dimScreen and out by removeDimEffect; animTime is the fade length in
	  * milliseconds and fadeAmount the alpha given to products that were not clicked.
	  */
	 ImageView dimView;
	     long animTime = 200;
	     float fadeAmount = 0.5f;
	     boolean screenDimmed = false;
	     VHCatalogueProduct selectedProduct = null;


	/**
	 * Receives the "Catalogue" object of the fetched document, which is null when that key is
	 * absent. Right after it returns, the success callback reads catalogue.getName(), so catalogue
	 * must be set by then.
	 */
	abstract void init(JSONObject catalogueJSON);



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		VHService.log("CatalogueBaseActivity::onCreate()");
		
		try {
			// The loading overlay is started before any work; this method hides it again only on
			// the failure paths.
			showTransLoading(null);
			setContentView(R.layout.activity_catalogue);
			
			// PUT TITLE
			actionBarHelper.setTitle(VHService.getInstance().selectedItemTitle);
			
			
			//Hide main body
			 RelativeLayout relLayout = (RelativeLayout)CatalogueBaseActivity.this.findViewById(R.id.catalogue_relative_layout_body);
		        relLayout.setVisibility(View.INVISIBLE);
			
			// DOWNLOAD AND SET BACKGROUND
			VHPage page = VHService.getInstance()
					.getPageWithKey(VHService.KEY_HOME_PAGE);
			// The content image is preferred and the thumbnail is the fallback; when both are null
			// no background request is made.
			String imageUrl = page.contentImageUrl();
			if (imageUrl == null) {
				imageUrl = page.thumbnailUrl();
			}

			if (imageUrl != null) {
				AQuery aq = new AQuery(this);
				ImageOptions options = new ImageOptions();
				// Memory and file caching let a later visit reuse the downloaded image instead of
				// fetching it again.
				options.memCache = true;
				options.fileCache = true;
				options.animation = AQuery.FADE_IN;
				options.targetWidth = findViewById(R.id.im_catalogue_bg)
						.getWidth();
				aq.id(R.id.im_catalogue_bg).image(imageUrl, options);
			}
			
			// The navigation item travels through IntentHelper's key store rather than intent
			// extras; without it nothing can be fetched, so the screen returns to the menu.
			navItem = (VHGenericNavigableItem) IntentHelper
					.getObjectForKey("KEY_NAVITEM");
			if (navItem!=null) {
			    VHService.log("Navitem Name: "+navItem.getName());
			    VHService.log("Navitem TargetURI: "+navItem.targetUri);
            }
			
			if (navItem==null) {
                VHIntentService.loadMenuActivity(this);
                CatalogueBaseActivity.this.finish();
            }
			else {
	              // Both callbacks run after onCreate has returned. On success the data's string
	              // form is parsed as JSON, and a parse error is handled like a failed fetch.
	              VHService.getInstance().fetchContentForNavigationItem(navItem, new Block() {
	                    @Override
	                    public void successBlock(Object data) {
	                        try {
	                            JSONObject fullDoc = new JSONObject(data.toString());
	                            JSONObject cat = fullDoc.optJSONObject("Catalogue");
	                            init(cat);
	                            VHService.getInstance().sendScreen(
	                                    catalogue.getName()
	                                  );
	                                                    
	                        } catch (JSONException e) {
	                            VHService.logE("Error(fetchContentForNavigationItem):", e);
	                            // onBackPressed ignores the press while isLoading is set, so the
	                            // loading state is ended before backing out.
	                            CatalogueBaseActivity.this.hideLoading();
	                            CatalogueBaseActivity.this.onBackPressed();
	                        }
	                    }

	                    @Override
	                    public void failureBlock(Object error) {
	                        VHService.logE("ERROR fetchContentForNavigationItem(CatalogueActivity):", error);
	                        CatalogueBaseActivity.this.hideLoading();
	                        CatalogueBaseActivity.this.onBackPressed();
	                    }
	                });
			}
			
		}catch (Exception e) {
			VHService.logE(e);
			VHIntentService.loadMenuActivity(this);
			CatalogueBaseActivity.this.finish();
		}
	}
	
	
	 @Override
	 public void finish()
     {
         VHService.log("Finish called in CatalogueBaseActivity!");
         super.finish();

     }
	
	/**
	 * Finds the index of the group whose id equals the navigation item's group identifier by a
	 * linear search. For groups with ids a, b and c and the identifier c, it returns 2. Both a
	 * missing identifier and no match give 0. navItem and catalogue must already be set.
	 */
	protected int getSelectedGroupPosForFirstLoad(){
	    VHService.log("NavItem="+navItem);
	    if (navItem.groupIdentifier!=null) {
	    	VHService.log("NavItem GROUP="+navItem.groupIdentifier);
            for (int idx=0;idx<catalogue.groups.size();idx++) {
               if (catalogue.groups.get(idx).id.equals(navItem.groupIdentifier))
               {
                    return idx;
               }
            }
            
            return 0;
         }
         VHService.log("NavItem is NULL!");
         return 0;
	}

	 /**
	  * Only the first call with a product identifier searches the selected group, returning the
	  * matching index or 0. Every other call returns a default. The default is 1 for the thumbnail
	  * layout on a tablet when the group has more than one product, so a tablet with 3 thumbnails
	  * starts at 1, and 0 in all other cases.
	  */
	 protected int getSelectedProductPosForFirstLoad(int selectedGroupPos) {
		    VHService.log("NavItem PRODUCT="+navItem.productIdentifier);
	            if (navItem.productIdentifier!=null && firstLaunch) {
	                // Cleared before the search, so even an unmatched identifier is used only
	                // once.
	                firstLaunch=false;
	                for (int idx=0;idx<catalogue.groups.get(selectedGroupPos).products.size();idx++) {
	                   if (catalogue.groups.get(selectedGroupPos).products.get(idx).id.equals(navItem.productIdentifier))
	                   {
	                        return idx;
	                   }
	                }
	                return 0;
	            }
	        int def;
            if(catalogue.productsLayout == VHProductsLayout.VHProductsLayoutThumbnailView && catalogue.groups.get(selectedGroupPos).products.size()>1 && VHService.isTablet(getContext())) {

                def = 1;
            }
            else {
                def = 0;

            }
	        return def;
	    }



	    public Context getContext() {
	        return this;
	    }


	/**
	 * On each focus change the cart slider is pushed below its own bottom edge by its full height.
	 * Its image is rescaled to the slider's size so touch coordinates can be looked up as pixels.
	 * Any exception, such as a drawable that is not a BitmapDrawable or a zero-sized slider
	 * rejected by createScaledBitmap, is logged and ignored.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {

        try {
            super.onWindowFocusChanged(hasFocus);
            if (mCartSlider!=null) {
            	mCartSlider.setVisibility(View.VISIBLE);
                mCartSlider.setTranslationY(mCartSlider.getHeight());
                ImageView cart_slider_image = (ImageView) mCartSlider.findViewById(R.id.cart_slider_image);
                final BitmapDrawable drawable = (BitmapDrawable) cart_slider_image.getDrawable();
                Bitmap b = drawable.getBitmap();
                final Bitmap  bitmap = Bitmap.createScaledBitmap(b, mCartSlider.getWidth(), mCartSlider.getHeight(), true);

                cart_slider_image.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean ret = true;
                        int action = event.getAction();
                        switch (action) {

                            case MotionEvent.ACTION_DOWN:
                                final int X = (int) (event.getX() - v.getX());
                                final int Y = (int) (event.getY() - v.getY());

                                VHService.log("width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
                                VHService.log("X=" + X + " Y=" + Y);

                                // Only accept touches on non-transparent pixels
                                int touchColor = bitmap.getPixel(X, Y);
                                VHService.log("Touch:" + touchColor);
                                // Returning false on a fully transparent pixel lets the touch fall
                                // through to views behind. This view then gets none of the rest of
                                // the gesture, so the ACTION_UP that opens the cart only follows a
                                // press on a visible pixel.
                                ret = (touchColor != 0);

                                break;
                            case MotionEvent.ACTION_UP:
                                VHService.log("Cart Slider Pressed.");
                                VHIntentService.startCartActivity(getContext());
                                break;
                            default:
                                // Events other than down and up are reported as not consumed.
                                ret = false;
                                break;
                        }
                        return ret;
                    }
                });
            }
        } catch(Exception e) {
            VHService.logE(e);
        }
    }


    /**
     * Hook run when the slider starts to show; empty here, it gives subclasses a place to react.
     */
    public void cartIsUP() {


    }

    /**
     * Hook run as soon as the slide-down starts, not when it ends; empty here.
     */
    public void cartIsDown() {
    }
    
    
    /**
     * Runs only when the slider is not already up. It places the slider at the hidden offset and
     * fills its three texts from the cart and language services. It then slides the slider fully
     * in. After that animation ends and another 500 ms pass, it lowers the slider by 30% of its
     * height, so a 200 px slider comes to rest at translationY 60.
     */
    void showCartSlider(){
        VHService.log("(Show cart slider) IS SLIDER UP: "+isCartSliderUp);
    	if (!isCartSliderUp  ){
    		cartIsUP();
    		isCartSliderUp = true;
    		
    		mCartSlider.setTranslationY(mCartSlider.getHeight());
    		
            TextView txtTop = (TextView) mCartSlider.findViewById(R.id.txt_top);
            TextView txtMid = (TextView) mCartSlider.findViewById(R.id.txt_middle);
            TextView txtBot = (TextView) mCartSlider.findViewById(R.id.txt_bottom);

            int totalPrice = VHCartService.getInstance().totalCost;
            String priceStr =  VHCurrencyService.getPriceString(totalPrice);
            
            txtTop.setText(priceStr);
            txtMid.setText(VHLanguageService.getInstance().stringForKey("CART_CHECKOUT_TITLE"));
            VHLanguageService.getInstance().setRtlForTextView(txtMid,true);
            int itemCount = VHCartService.getInstance().cartItems.size();
            String itemStr = VHLanguageService.getInstance().stringForKey("CART_ITEMS_ADDED");
            // The "%i" placeholder in the translated text is replaced by the item count, so 3
            // items give that string with 3 in place of %i.
            itemStr = itemStr.replace("%i", ""+itemCount);
            txtBot.setText(itemStr);
            
    		ObjectAnimator anim =  ObjectAnimator.ofFloat(mCartSlider, "translationY",  0);
    		anim.start();
    		
            anim.setDuration(500);
            anim.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator) {
                }

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					
					  ObjectAnimator anim =  ObjectAnimator.ofFloat(mCartSlider, "translationY",  mCartSlider.getHeight()* 0.3f);
			            anim.setStartDelay(500);
			            anim.start();
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}
            });
    		
    	}
    }
    
    /**
     * Slides the slider down by its full height only when it is marked up, and calls cartIsDown as
     * soon as that animation starts.
     */
    void hideCartSlider(){
    	if (isCartSliderUp) {
			isCartSliderUp = false;
			
	    		ObjectAnimator anim =  ObjectAnimator.ofFloat(mCartSlider, "translationY", mCartSlider.getHeight());
	    		anim.start();
	    		cartIsDown();
	            
    		}
    	}

    
    
    /**
     * Hook called from onResume on phones only, after the slider is shown for a non-empty cart;
     * empty here.
     */
    protected void phoneOveride(){
    	
    }
    
    @Override
    public void onResume() {
        super.onResume();
        VHService.log("ON RESUME CATALOGUE");
        if (mCartSlider!=null) {
        	VHService.log("slide not null");
        	// Resetting the flag makes showCartSlider run again on every resume with items, so the
        	// price and count texts are refreshed.
        	isCartSliderUp = false;
        	if (VHCartService.getInstance().cartItems.size()>0) {
        		showCartSlider();
        		
        		if(!VHService.isTablet(getContext())) {
        			phoneOveride();
                    
                }
        		
        	} else {
        		hideCartSlider();
        	}
        } else {
        	VHService.log("slideIS NULL!!!!");
        }
        
    }
	


	/**
	 * Each gallery child is cast to ProductItemView and told to dealloc before the reference is
	 * dropped, so every child must be of that type.
	 */
	@Override
	public void onDestroy() {
	      VHService.log("CatalogueBaseActivity::onDestroy()");
	        if (gallery!=null) {
	            for (int idx=0;idx<gallery.getChildCount();idx++)
	            {
	                ProductItemView vi = (ProductItemView) gallery.getChildAt(idx);
	                vi.dealloc();
	            }
	            gallery = null;
	        }
	    
	    super.onDestroy();

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret;
	    switch (item.getItemId()) {
	         
	        // The action bar's home button takes the same path as the back key, including the dim
	        // and cart checks.
	        case android.R.id.home:
	        	onBackPressed();
	            ret = true;

	            break;
	    
	        default:
	            ret = super.onOptionsItemSelected(item);

	        }

	    return ret;
	}
	 
	
	 /**
	  * Dims only when not already dimmed; later calls do nothing until removeDimEffect runs. Every
	  * gallery item except the clicked one drops to fadeAmount (0.5) and the clicked one is set to
	  * full opacity.
	  */
	 void dimScreen(ProductItemView clickedItem) {

         if (!screenDimmed) {
             screenDimmed = true;
             dimView.setVisibility(View.VISIBLE);

             Animation anim = VHAnimationHelper.fadeIn(animTime);
             dimView.startAnimation(anim);

             //Dim background galleries
             for (int idx=0;idx<gallery.getChildCount();idx++) {
                 ProductItemView vi = (ProductItemView) gallery.getChildAt(idx);
                 if (vi!=clickedItem) {
                     vi.setAlpha(fadeAmount);
                 } else
                 {
                     vi.setAlpha(1.0f);
                 }
             }
         }
     }



     /**
      * Always forgets the clicked item, even when nothing is dimmed. When dimmed, it fades the
      * overlay out and restores every item's alpha to 1 before calling bringBack on it.
      */
     public void removeDimEffect() {
         clickedItemView=null;

         if (screenDimmed) {
             screenDimmed = false;

             Animation anim = VHAnimationHelper.fadeOut(animTime);
             dimView.startAnimation(anim);
             dimView.setVisibility(View.INVISIBLE);

             //Restore background galleries
             for (int idx=0;idx<gallery.getChildCount();idx++) {
                 ProductItemView vi = (ProductItemView) gallery.getChildAt(idx);
                 vi.setAlpha(1.0f);
                 vi.bringBack();
             }
         }
     }
	 
	 
	  /**
	   * Toggles the group strip with a 200 ms slide. The strip is made invisible when the slide
	   * out ends, so it stays hidden once the animation is done, and visible when the slide in
	   * starts, so the slide is drawn.
	   */
	  void showHideGroups() {
          VHService.log("SHOW HIDE GROUPS!!!!");
          if (!mIsAnimating) {
              if (mIsGroupsShown) {
                  mIsGroupsShown = false;

                  Animation anim = VHAnimationHelper.outToTop(200);
                  groupHorizontalScrollView.startAnimation(anim);

                  anim.setAnimationListener(new Animation.AnimationListener() {
                      @Override
                      public void onAnimationStart(Animation animation) {
                          mIsAnimating = true;
                          VHService.log("ON ANIMATION START CALLED");
                      }

                      @Override
                      public void onAnimationRepeat(Animation animation) {

                      }

                      @Override
                      public void onAnimationEnd(Animation animation) {
                          VHService.log("ON ANIMATION END CALLED");
                          groupHorizontalScrollView.setVisibility(View.INVISIBLE);
                          mIsAnimating = false;
                      }

                  });
              } else {
                  mIsGroupsShown = true;

                  Animation anim = VHAnimationHelper.inFromTop(200);
                  groupHorizontalScrollView.startAnimation(anim);
                  anim.setAnimationListener(new Animation.AnimationListener() {
                      @Override
                      public void onAnimationStart(Animation animation) {
                          groupHorizontalScrollView.setVisibility(View.VISIBLE);
                          mIsAnimating = true;
                      }

                      @Override
                      public void onAnimationRepeat(Animation animation) {

                      }

                      @Override
                      public void onAnimationEnd(Animation animation) {
                          mIsAnimating = false;
                      }

                  });
              }
          }
      }


	  
	  @Override
	public void onBackPressed() {
	      VHService.log("PRESSING BACK ON CATALOGUE");
	        // Does nothing while loading or when actionBarHelper.hideHeader() returns true.
	        if (!isLoading && !actionBarHelper.hideHeader()) {
               if(clickedItemView != null && selectedItemView==clickedItemView) {
	                removeDimEffect();
	            }
	            else {
	            	if (VHCartService.getInstance().cartItems.size()>0) {
     	                // The dialog cannot be dismissed without a choice. The clear button
     	                // records a clear-order event with the cart listing and total and then
     	                // runs the shared back handling, while the other button opens the cart.
     	                new AlertDialog.Builder(this)
     	                	.setCancelable(false)
     	                	.setMessage(VHLanguageService.getInstance().stringForKey("CART_CLEAR_CONFIRMATION"))
     	                       .setPositiveButton(VHLanguageService.getInstance().stringForKey("BOOKING_CLEAR_BASKET"), new DialogInterface.OnClickListener() {
     	                           @Override
     	                           public void onClick(DialogInterface dialog, int id) {
     	                         	  if (VHCartService.getInstance().cartItems!=null && VHCartService.getInstance().cartItems.size()>0) {
         	                              VHService.getInstance().sendEvent("ORDER", "ClearOrder-ConfirmationPress", VHCartService.getInstance().printCartItems(),(long)VHCartService.getInstance().totalCost);
         	                          }
     	                         	VHIntentService.handleBackPress((VHActivity) getContext());
     	                           }
     	                       })
     	                       .setNegativeButton(VHLanguageService.getInstance().stringForKey("BOOKING_DONE"), new DialogInterface.OnClickListener() {
     	                           @Override
     	                           public void onClick(DialogInterface dialog, int id) {
                                      VHIntentService.startCartActivity(getContext());
                                  }
     	                       })
     	                       .show();
	            	} else {
	            		VHIntentService.handleBackPress(this);
	            	}
	            }
	  
	        }
	}



	

	void test() {
	}




	    }
