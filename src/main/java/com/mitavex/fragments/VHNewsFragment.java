/*
 * Runs a news ticker. One second after each start it fetches the news catalogue and keeps the
 * products of its first group. It then shows them one at a time: each title and short description
 * slides and fades in, and when it fades out the next item is shown, in an endless loop. Each
 * item's image is faded out, loaded by URL and faded in, and the text block's margins are then set
 * to leave room for it or not. Tapping anywhere opens the item on screen. Setting products to null
 * in onDestroy is what stops late fetch results and the loop.
 */
package com.mitavex.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.mitavex.VHAnimationHelper;
import com.mitavex.pager.VHFragment;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueGroup;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VHNewsFragment extends VHFragment {

	ImageView imageView;
	LinearLayout newsTextLayout;
	TextView titleTextView, subTitleTextView;
    /**
     * Items in rotation. It starts empty, is replaced as a whole by each successful fetch, and
     * becomes null in onDestroy as the sign that the fragment is gone.
     */
    private ArrayList<VHCatalogueProduct> products = new ArrayList<VHCatalogueProduct>();
	/**
	 * The item last put on screen, which handlePress opens. It stays null until the first item is
	 * shown.
	 */
	VHCatalogueProduct currentNewsItem;
    /**
     * Index of the item to show next, not of the one on screen.
     */
    private int newsIndex = 0;
    /**
     * Used only to delay the news load.
     */
    private final Handler handler = new Handler();

    AQuery aq;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.news_view, container, false);
		// The listener sits on the root view, so a tap anywhere in the news area opens the current
		// item.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePress();
			}
		});
		imageView = (ImageView) view.findViewById(R.id.news_imageview);
		
		newsTextLayout = (LinearLayout) view.findViewById(R.id.news_text_layout);
		titleTextView = (TextView) view.findViewById(R.id.news_textView);
		subTitleTextView = (TextView) view.findViewById(R.id.news_textView2);
		titleTextView.setTypeface(VHFontManager.aileronLight);
		subTitleTextView.setTypeface(VHFontManager.aileronLight);
		
		// Text gravity comes from the language service, so both lines follow the current reading
		// direction.
		int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
		titleTextView.setGravity(gravAlignment);
		subTitleTextView.setGravity(gravAlignment);
		
		// The image and the text block each take a parent-edge rule from the language service; the
		// text block asks for it with the flag set to true.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		lp.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
		imageView.setLayoutParams(lp);
		
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) newsTextLayout.getLayoutParams();
        lp2.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
        newsTextLayout.setLayoutParams(lp2);
		
		// Image loads later go through this AQuery via aq.id(imageView).
		aq = new AQuery(imageView);
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
        int reloadTime = 1000 ; // 1 sec
         // Loading waits one second and is scheduled again on every start; onStop cancels it.
         handler.postDelayed(new Runnable() {
             @Override
             public void run() { loadNews(); }
         }, reloadTime);
	}

    private void loadNews(){
        Block block = new Block() {
            @Override
            public void successBlock(Object object) {
                // An answer that comes after onDestroy is dropped.
                if (products == null) {
                    return;
                }
                try {
                    // Only the "Catalogue" object inside the response is parsed.
                    JSONObject jsonObject = new JSONObject(object.toString()).optJSONObject("Catalogue");

                    VHCatalogue newsCatalogue = new VHCatalogue();
                    newsCatalogue.updateFromJSONObject(jsonObject);
                    // Only the first group's products are shown; any other groups are ignored.
                    VHCatalogueGroup newsGroup = newsCatalogue.groups.get(0);
                    products = newsGroup.products;
                    // The index is reset so the new list starts from its first item.
                    newsIndex = 0;
                    // showNextNewsItem reads products.get(newsIndex) without a size check, so it
                    // is only called when the list has items.
                    if (products.size()>0){showNextNewsItem();}

                    VHService.log("**********************Products Size: " + (products.size()));
                    
                } catch (JSONException e) {
                    VHService.logE("Error in fetching News: ", e);
                }
                
            }

            @Override
            public void failureBlock(Object failure) {
                VHService.logE("Error in fetching News: ", failure);
            }
        };
        VHService.getInstance().fetchNews(block);

    }

	void updateNews(){
		
		titleTextView.setText(currentNewsItem.getName());
		subTitleTextView.setText(currentNewsItem.getShortDescription());
		
		// Fade Animate
		Animation fadeOutAnimation = VHAnimationHelper.fadeOut(700, 10000);
		AnimationSet titleAnimSet = new AnimationSet(true);
		titleAnimSet.addAnimation(VHAnimationHelper.fadeIn(800, 300));		
		titleAnimSet.addAnimation(fadeOutAnimation);
		
		AnimationSet descAnimSet = new AnimationSet(true);
		descAnimSet.addAnimation(VHAnimationHelper.fadeIn(900, 300));		
		descAnimSet.addAnimation(fadeOutAnimation);

		// Slide Animate

		if (!VHLanguageService.getInstance().getCurrentLanguage().isRTL) {		
			titleAnimSet.addAnimation(VHAnimationHelper.inFromRight(800, 300));
			descAnimSet.addAnimation(VHAnimationHelper.inFromRight(900, 300));			
		} else {			
			titleAnimSet.addAnimation(VHAnimationHelper.inFromLeft(800, 300));
			descAnimSet.addAnimation(VHAnimationHelper.inFromLeft(900, 300));			
		}
		
		titleTextView.startAnimation(titleAnimSet);
		subTitleTextView.startAnimation(descAnimSet);

		// The end of this fade-out hides the text and shows the next item. Each item's fade-out
		// therefore starts the next item, and the chain only stops once products is null.
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				titleTextView.setVisibility(View.INVISIBLE);
				subTitleTextView.setVisibility(View.INVISIBLE);
				showNextNewsItem();
			}
		});
		
		// Fade Animation For ImageView
		Animation fadeAnimForImageView = VHAnimationHelper.fadeOut(500);
		// The old picture fades out first, and the new one is requested in this animation's end
		// callback, so the swap happens while the image is hidden.
		imageView.startAnimation(fadeAnimForImageView);
		fadeAnimForImageView.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				String url = currentNewsItem.iconImageUrl();

							ImageOptions opt = new ImageOptions();
			    		    opt.memCache = true;
			    		    opt.animation = AQuery.FADE_IN;
			    		    opt.targetWidth = (int) getResources().getDimension(R.dimen.menu_news_image_width);
			    		    // Under AQuery's image(url, memCache, fileCache, targetWidth,
			    		    // fallbackId, callback), this caches in memory and on file, scales to
			    		    // a width of 800 and uses no fallback image.
			    		    aq.id(imageView).image(url, true, true, 800, 0, new BitmapAjaxCallback(){

			    			     public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){					    				     
	    			    			 // An image that comes after the fragment has left its activity is dropped.
	    			    			 if (!isAdded()) {
	    			    				 return;
	    			    			 }
	    			    			 iv.setImageBitmap(bm);
	    			    			 Animation fadeInAnimationForImageView = VHAnimationHelper.fadeIn(500);
	       			    			 iv.startAnimation(fadeInAnimationForImageView);	   
	       			    			 
	       			    			 // With no bitmap, the text block gets the same horizontal
	       			    			 // margin on both sides, in either direction.
	       			    			 if (bm == null){				       				  
	       			    				 if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
	       			    					  ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) newsTextLayout.getLayoutParams();
	       			    					  lp.setMarginEnd((int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));
	       			    					  lp.setMarginStart((int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));
	       			    					  newsTextLayout.setLayoutParams(lp);
	   					    				} else {
	   					    					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) newsTextLayout.getLayoutParams();
	   					    					lp.setMarginStart((int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));
	   					    					lp.setMarginEnd((int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));	
	       			    						newsTextLayout.setLayoutParams(lp);
	   					    				}		       				  
	       			    			 } else {
	       			    				// With a bitmap, the side holding the image also reserves
	       			    				// the image width. That is the end side in RTL and the
	       			    				// start side otherwise. For example, a width of 120 and a
	       			    				// margin of 16 give 136 on that side and 16 on the other.
	       			    				if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
	       			    					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) newsTextLayout.getLayoutParams();
		 					    			lp.setMarginEnd((int) getResources().getDimension(R.dimen.menu_news_image_width) + (int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));
		 					    			lp.setMarginStart((int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));
		 					    			newsTextLayout.setLayoutParams(lp);
	 					    				} else {
	 					    					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) newsTextLayout.getLayoutParams();
	 					    					lp.setMarginStart((int) getResources().getDimension(R.dimen.menu_news_image_width) + (int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));
	 					    					lp.setMarginEnd((int) getResources().getDimension(R.dimen.menu_news_image_horizontal_margin));	
	 					    					newsTextLayout.setLayoutParams(lp);
	 					    				} 		    			    			    

	       			    			 }
			    			     }
			    		    });
			}
		});				
	}
	
    protected void showNextNewsItem(){
        if (products != null) {
            // The item is shown before the index moves on. With 3 items, successive calls show 0,
            // 1, 2, 0, and so on.
            currentNewsItem = products.get(newsIndex);
            updateNews();
            newsIndex +=1;
            if (newsIndex >= products.size()){
                newsIndex =0;
            }
        }
    }

	@Override
	public void onDestroy() {
		// Nulled before super so pending fetch callbacks and the animation loop find products null
		// and stop.
		products = null;	
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// The null token removes every queued runnable, so a load scheduled in onStart does not
		// run after the stop. A fetch that has already begun still delivers its result.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}	
	
	private void handlePress(){

		//fetch target
		if (currentNewsItem != null) {
			VHGenericNavigableItem target = new VHGenericNavigableItem();
            target.updateWithCatalogueProduct(currentNewsItem);
        	VHIntentService.loadActivity(getActivity(), target);
		}
	}
}
