/*
 * Builds one product card for a catalogue carousel as a two-faced ViewSwitcher: child 1 is the
 * product summary and child 0 is the detail face with a scrolling image gallery. The constructor
 * uses the thumbnail layout on tablets when the catalogue asks for thumbnails, and the promotional
 * layout otherwise. Both init methods fill the same view ids, wire the order button through
 * setUpOrderButton and end by switching to child 1. flipView then alternates between two methods.
 * bringFront fills the detail face, builds the gallery and sizes the background; bringBack clears
 * the gallery and returns to the summary. mScrollView.isActive follows the face shown, and dealloc
 * detaches drawables when the card is discarded.
 */
package com.mitavex;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhactivity.CatalogueActivity;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.MapDirectionsActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHImage;
import com.mitavex.vhmodel.VHImageType;
import com.mitavex.vhmodel.VHProductsLayout;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhutil.SingleClickListener;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class ProductItemView extends RelativeLayout {
    DecimalFormat decimalFormat = new DecimalFormat();
    public VHCatalogueProduct product;
    /**
     * Copied from the catalogue in the constructor; setUpOrderButton reads it to decide whether
     * the "+" sign appears on an order button.
     */
    public boolean cartEnabled;
    /**
     * The detail face's gallery container; looked up in setupProductDetailImages, read again by
     * the delayed RTL scroll there, and cleared in dealloc.
     */
    LinearLayout productDetailsLinearLayout = null;
    /**
     * Holds the two card faces. Child 1 is the summary shown after construction and child 0 is the
     * detail face, and flipView, bringFront and bringBack branch on which one is displayed.
     */
    private ViewSwitcher viewSwitcher;
    /**
     * Detail-face scroller; its isActive flag is false while the summary shows and true after
     * bringFront, and setupBG reads its measured heights.
     */
    public VHScrollView mScrollView;
    /**
     * Duration in milliseconds given to both the slide animations and the flip transitions.
     */
    private int viewSwitchAnimTime = 250;
    private Context mContext;

    public ProductItemView(Context context, VHCatalogueProduct product, VHCatalogue catalogue) {
        super(context);
        mContext = context;
        this.product = product;
        // The product gets a back-reference to its catalogue here, so bringFront and bringBack can
        // later read product.catalogue.productsLayout to choose their animation.
        this.product.catalogue = catalogue;
        this.cartEnabled = catalogue.cartEnabled;
        switch (this.product.catalogue.productsLayout) {
            case VHProductsLayoutThumbnailView:
                // Thumbnail cards are only built on tablets; a phone showing a thumbnail catalogue
                // gets the promotional card instead.
                if(VHService.isTablet(mContext)) {
                    initWithThumbnailLayout();
                } else {
                    initWithPromotionLayout();
                }
                break;

            case VHProductsLayoutPromotionView:

            default:
                // Use initWithPromotionLayout for both PromotionView and any fallback.
                initWithPromotionLayout();
                break;
        }
    }

    private void initWithPromotionLayout() {
    	VHService.log("initWithPromotionLayout()");
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the size set below is what addView uses when attaching it
        // to this card.
        RelativeLayout rLayout   = (RelativeLayout)inflater.inflate(R.layout.product_item_promotional_layout, null);
        int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
        if(!VHService.isTablet(mContext)) {
        	// Phone cards take 78% of the screen width and 65% of its height; on a 1080x1920
        	// screen that is (int) 842.4 = 842 by 1248 pixels. Tablets keep the 65% height but
        	// narrow to 65% width.
        	rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) (VHService.getScreenWidthInPixels(this.mContext) * 0.78), (int) (VHService.getScreenHeightInPixels(this.mContext) * 0.65)));
        } else {
        	rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) (VHService.getScreenWidthInPixels(this.mContext) * 0.65), (int) (VHService.getScreenHeightInPixels(this.mContext) * 0.65)));
        }
        addView(rLayout);
        viewSwitcher   = (ViewSwitcher) findViewById(R.id.view_switcher);
        ImageView imageView = (ImageView) findViewById(R.id.product_imageView);
        TextView titleTextView = (TextView) findViewById(R.id.title_textView);
        TextView descTextView = (TextView) findViewById(R.id.desc_text_view);
        // Fills this card's action controls and returns whether they should show; the container is
        // looked up afterwards and may be absent from the layout, hence the null check.
        boolean visible = MapDirectionsActivity.initProductActionsHolder(this.product, mContext, this);
        View actionsContainer = findViewById(R.id.actionsContainer);
        if (actionsContainer != null) {
            if (visible) {
                actionsContainer.setVisibility(View.VISIBLE);
            }
            else {
                actionsContainer.setVisibility(View.GONE);
            }
        }
        // The summary title is held to one line ending in an ellipsis, so a long name cannot push
        // the description down.
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setText(product.getName());
        titleTextView.setTypeface(VHFontManager.aileronRegular);
        titleTextView.setGravity(gravAlignment);
        
        descTextView.setTypeface(VHFontManager.aileronLight);
        descTextView.setText(product.getShortDescription());
        descTextView.setGravity(gravAlignment);
        
        // The info icon shows when the long description has text, or when there are photo URLs or
        // images. Media URLs count only when the long description is null. An empty but non-null
        // long description with no photos or images hides the icon.
        ImageView iconInfo = (ImageView) rLayout.findViewById(R.id.iconInfo);
        if(product.getLongDescription() != null){
	            if(product.getLongDescription().length() > 0){
	            	iconInfo.setVisibility(View.VISIBLE);
	
	            } else if(product.photoURLs().size() > 0) {
	            	iconInfo.setVisibility(View.VISIBLE);
	
	            } else if(product.images.size() > 0) {
	            	iconInfo.setVisibility(View.VISIBLE);
	            } else {
	            	iconInfo.setVisibility(View.GONE);
	            }
        } else {
        	if(product.photoURLs().size() > 0) {
            	iconInfo.setVisibility(View.VISIBLE);

            } else if(product.mediaUrls().size() > 0) {
            	iconInfo.setVisibility(View.VISIBLE);

            } else if(product.images.size() > 0) {
            	iconInfo.setVisibility(View.VISIBLE);
            } else {
            	iconInfo.setVisibility(View.GONE);
            }
        }
        
        AQuery aq = new AQuery(imageView);
        ImageOptions options = new ImageOptions();
        options.fileCache = true;
        options.animation = AQuery.FADE_IN_NETWORK;
        String urlString;
        // Tablets prefer the larger content image and fall back to the thumbnail when its URL is
        // empty; phones do the reverse. Both URLs must be non-null, since length() is called on
        // them.
        if (VHService.isTablet(mContext)) {
            urlString = product.contentImageUrl();
            if (urlString.length() == 0) {
                urlString = product.thumbnailUrl();
            }
        } else {
            urlString = product.thumbnailUrl();
            if (urlString.length() == 0) {
                urlString = product.contentImageUrl();
            }
        }
        VHService.log("imageURL="+urlString);
        options.targetWidth = imageView.getWidth();
        // AQuery loads the image asynchronously into imageView, caching the file on disk and
        // fading it in when it came from the network.
        aq.id(imageView).image(urlString, options);

        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        

        TextView priceTextView = (TextView) findViewById(R.id.price_textView);
        // Prices are held in cents and turned into display text by VHCurrencyService.
        priceTextView.setText(VHCurrencyService.getPriceString(product.amountInCents));
        if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
            // In RTL the price is moved from the right edge to the left.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)priceTextView.getLayoutParams();
            // ALIGN_PARENT_RIGHT is removed before ALIGN_PARENT_LEFT is added, because a
            // RelativeLayout child with both rules would stretch across its parent.
            p.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            priceTextView.setLayoutParams(p);
        }

        // A product with amountInCents of 0 or less keeps its price text, but the price view
        // collapses to zero height instead of being hidden.
        if(product.amountInCents <= 0){
        	priceTextView.setHeight(0);
        }
        
        priceTextView.setTypeface(VHFontManager.aileronLight);
        priceTextView.setGravity(gravAlignment);
        
        // The plus and label views are looked up inside this button, so the summary face's own
        // children are used, not the detail face's txt_plus1/txt_order1.
        LinearLayout btnAddToCart = (LinearLayout)findViewById(R.id.btn_add_to_cart);
        TextView txtPlus = (TextView) btnAddToCart.findViewById(R.id.txt_plus);
        TextView txtOrderTextView = (TextView) btnAddToCart.findViewById(R.id.txt_order);
        setUpOrderButton(btnAddToCart, txtPlus, txtOrderTextView);

        // A ViewSwitcher starts on child 0, the detail face, so this moves the new card to the
        // summary face the user sees first.
        viewSwitcher.showNext();

        mScrollView = (VHScrollView) findViewById(R.id.product_details_scroller);
        // The detail scroller stays inactive until bringFront turns it on.
        mScrollView.isActive = false;
    	
    }
    
    private void initWithThumbnailLayout() {
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same steps as the promotional card, but with the thumbnail layout, a memory instead of a
        // file image cache, and always the thumbnail URL first.
        RelativeLayout rLayout   = (RelativeLayout)inflater.inflate(R.layout.product_item_thumbnail_layout, null);
        int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
        RelativeLayout.LayoutParams params;
        if(!VHService.isTablet(mContext)) {
            // Phone sizing is 75% by 60% of the screen. Tablets use 70% of the height and 32% of
            // the width on isTablet600 devices, or 28% otherwise; a 1280-pixel-wide screen gives
            // 409 or 358.
            params = new RelativeLayout.LayoutParams((int) (VHService.getScreenWidthInPixels(mContext) * 0.75), (int) (VHService.getScreenHeightInPixels(mContext) * 0.60));
        } else {
            if (VHService.isTablet600(mContext)) {
                params = new RelativeLayout.LayoutParams((int) (VHService.getScreenWidthInPixels(mContext) * 0.32), (int) (VHService.getScreenHeightInPixels(mContext) * 0.70));
            }
            else {
                params = new RelativeLayout.LayoutParams((int) (VHService.getScreenWidthInPixels(mContext) * 0.28), (int) (VHService.getScreenHeightInPixels(mContext) * 0.70));
            }
        }
        // Unlike the promotional card, the size is passed to addView rather than set on the
        // inflated view.
        addView(rLayout, params);

        viewSwitcher   = (ViewSwitcher) findViewById(R.id.view_switcher);
        final ImageView imageView = (ImageView) findViewById(R.id.product_imageView);
        TextView titleTextView = (TextView) findViewById(R.id.title_textView);
        TextView descTextView = (TextView) findViewById(R.id.desc_text_view);
        descTextView.setTypeface(VHFontManager.aileronRegular);
        boolean visible = MapDirectionsActivity.initProductActionsHolder(this.product, mContext, this);
        View actionsContainer = findViewById(R.id.actionsContainer);
        if (actionsContainer != null) {
            if (visible) {
                actionsContainer.setVisibility(View.VISIBLE);
            }
            else {
                actionsContainer.setVisibility(View.GONE);
            }
        }
        titleTextView.setText(product.getName());
        titleTextView.setTypeface(VHFontManager.aileronLight);
        descTextView.setText(product.getShortDescription());
        titleTextView.setGravity(gravAlignment);
        descTextView.setGravity(gravAlignment);
        
        // Same info-icon rule as the promotional card, except that media URLs are never counted
        // here.
        ImageView iconInfo = (ImageView) rLayout.findViewById(R.id.iconInfo);
        if(product.getLongDescription() != null){
	            if(product.getLongDescription().length() > 0){
	            	iconInfo.setVisibility(View.VISIBLE);
	
	            } else if(product.photoURLs().size() > 0) {
	            	iconInfo.setVisibility(View.VISIBLE);
	
	            } else if(product.images.size() > 0) {
	            	iconInfo.setVisibility(View.VISIBLE);
	            } else {
	            	iconInfo.setVisibility(View.GONE);
	            }
        } else {
        	if(product.photoURLs().size() > 0) {
            	iconInfo.setVisibility(View.VISIBLE);
            } else if(product.images.size() > 0) {
            	iconInfo.setVisibility(View.VISIBLE);
            } else {
            	iconInfo.setVisibility(View.GONE);
            }
        }
        
        AQuery aq = new AQuery(imageView);
        ImageOptions options = new ImageOptions();
        options.memCache = true;
        options.animation = AQuery.FADE_IN_NETWORK;
        // Thumbnail first and content image only when the thumbnail URL is empty, whatever the
        // device.
        String urlString = product.thumbnailUrl();
        if (urlString.length() == 0) {
            urlString = product.contentImageUrl();
        }
        options.targetWidth = imageView.getWidth();

        aq.id(imageView).image(urlString, options);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);

        TextView priceTextView = (TextView) findViewById(R.id.price_textView);
        priceTextView.setText(VHCurrencyService.getPriceString(product.amountInCents));
        
        if(product.amountInCents <= 0){
        	priceTextView.setHeight(0);
        }
        
        priceTextView.setTypeface(VHFontManager.aileronLight);
        priceTextView.setGravity(gravAlignment);
        
        LinearLayout btnAddToCart = (LinearLayout)findViewById(R.id.btn_add_to_cart);
        TextView txtPlus = (TextView) btnAddToCart.findViewById(R.id.txt_plus);
        TextView txtOrderTextView = (TextView) btnAddToCart.findViewById(R.id.txt_order);
        setUpOrderButton(btnAddToCart, txtPlus, txtOrderTextView);
        // As in the promotional card, the new card moves from child 0 to the summary face.
        viewSwitcher.showNext();

        mScrollView = (VHScrollView) findViewById(R.id.product_details_scroller);
        mScrollView.isActive = false;
    }

    /**
     * Opens the product's own screen through VHIntentService; the order buttons on both faces call
     * this.
     */
    public void showProductDetails() {
        VHIntentService.actionProduct(mContext, product);
    }
    
    /**
     * From the detail face (child 0) this returns to the summary; from the summary it brings the
     * details forward.
     */
    public void flipView() {
        if (viewSwitcher.getDisplayedChild() == 0) {
            bringBack();

        } else {
            bringFront();

        }
    }



    /**
     * The detail fields are filled and the faces switched only when the summary (child 1) is
     * displayed. The gallery, the scroller flag and the background sizing run on every call.
     */
    private void bringFront() {

        if(viewSwitcher.getDisplayedChild() == 1) {
        	// Each opening of the details is reported as a screen named after the product.
        	VHService.getInstance().sendScreen("Product Details: " + product.getName());
            // Promotional cards on tablets slide: the detail face enters from below while the
            // summary leaves upward. Every other combination uses a horizontal flip.
            if (product.catalogue.productsLayout == VHProductsLayout.VHProductsLayoutPromotionView &&
                    VHService.isTablet(mContext)) {
                View view1 = viewSwitcher.getChildAt(0);
                View view2 = viewSwitcher.getChildAt(1);
                Animation anim1 = VHAnimationHelper.inFromBottom(viewSwitchAnimTime);
                Animation anim2 = VHAnimationHelper.outToTop(viewSwitchAnimTime);
                view1.startAnimation(anim1);
                view2.startAnimation(anim2);
                viewSwitcher.showPrevious();
            }
            else {
                AnimationFactory.flipTransition(viewSwitcher, AnimationFactory.FlipDirection.RIGHT_LEFT, viewSwitchAnimTime);
            }

        	// The detail face has its own views, with ids ending in 1, and they are refilled on
        	// every opening.
        	int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
        	TextView titTextView1 = (TextView) findViewById(R.id.title_textView1);
            
        	TextView priceTextView1 = (TextView) findViewById(R.id.price_textView1);
        	TextView descTextView1 = (TextView) findViewById(R.id.desc_text_view1);
            
        	titTextView1.setText(product.getName());
        	titTextView1.setTypeface(VHFontManager.aileronLight);
        	titTextView1.setGravity(gravAlignment);
            
        	priceTextView1.setText(VHCurrencyService.getPriceString(product.amountInCents));

            if(product.amountInCents <= 0){
            	priceTextView1.setHeight(0);
            }
            priceTextView1.setTypeface(VHFontManager.aileronLight);
            priceTextView1.setGravity(gravAlignment);

            if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)priceTextView1.getLayoutParams();
                p.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                priceTextView1.setLayoutParams(p);
            }

            // The long description replaces the short one when it has text; null or empty falls
            // back to the short description.
            if(product.getLongDescription() != null && product.getLongDescription().length()>0){
            	descTextView1.setText(product.getLongDescription());

            } else {
            	descTextView1.setText(product.getShortDescription());

            }
            
            descTextView1.setTypeface(VHFontManager.aileronRegular);
            descTextView1.setGravity(gravAlignment);
            
            LinearLayout btnAddToCart1 = (LinearLayout)findViewById(R.id.btn_add_to_cart1);
            TextView txtPlus1 = (TextView) btnAddToCart1.findViewById(R.id.txt_plus1);
            TextView txtOrderTextView1 = (TextView) btnAddToCart1.findViewById(R.id.txt_order1);
            // Same order-button setup as the summary face, applied to the detail face's copy.
            setUpOrderButton(btnAddToCart1, txtPlus1, txtOrderTextView1);
            }

        // Tiles are appended without clearing first; bringBack is what removes the previous set.
        setupProductDetailImages();

        // Marked active now that the detail face is in front; bringBack turns it off again.
        mScrollView.isActive = true;
        setupBG();

    }
    
    /**
     * Builds the detail face's horizontal gallery from product.images, or hides the gallery
     * scroller when the product has no images.
     */
    private void setupProductDetailImages() {
        productDetailsLinearLayout = (LinearLayout) findViewById(R.id.linear_images);

        if (productDetailsLinearLayout != null) {
            if (product.images.size() > 0) {
        
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                layoutParams.setMargins(0, 0, 0, 40);

                final ImageOptions options = new ImageOptions();
                options.fileCache = true;
                options.round = 8;
                options.targetWidth = 250;
                // Tile building runs in a posted Runnable, after the current pass, because each
                // tile's size is taken from the scroller's height.
                productDetailsLinearLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.linear_images_scroller);
                        try {

                            // Each tile is as wide as the scroller is tall and fills its height,
                            // with 10 pixels on either side.
                            LinearLayout.LayoutParams mediaLayoutParams = new LinearLayout.LayoutParams(scrollView.getHeight(), LinearLayout.LayoutParams.MATCH_PARENT);
                            mediaLayoutParams.setMargins(10, 0, 10, 0);
                            // Counts the tiles added; it is each tile's tag and that tile's
                            // position in tileUrls. Images [gallery A, other type B, menu C] give
                            // A tag 0 and C tag 1, with tileUrls [A, C]. In RTL the reversed copy
                            // gives C tag 0 and A tag 1.
                            int imageTagIndex = 0;
                            final ArrayList<URL> tileUrls = new ArrayList<URL>();
                            ArrayList<VHImage> imagesList = new ArrayList<VHImage>(product.images);
                            if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
                                // A copy is reversed, so RTL readers see the last image first on
                                // every opening and product.images keeps its order.
                                Collections.reverse(imagesList);
                            }
                            for (final VHImage image : imagesList) {
                                // Only gallery, menu and content images become tiles; images of
                                // other types are passed over without advancing the index.
                                if (image.imageType == VHImageType.VHImageTypeContentImageGallery || image.imageType == VHImageType.VHImageTypeMenu || image.imageType == VHImageType.VHImageTypeContentImage) {
                                    try {
                                        tileUrls.add(new URL(image.imageURL));
                                        IntentHelper.addObjectForKey(tileUrls.get(imageTagIndex), "KEY_URL");
                                        MediaView mediaView = new MediaView(mContext);
                                        productDetailsLinearLayout.addView(mediaView, mediaLayoutParams);
                                        ImageView imageView = new ImageView(mContext);

                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
                                        mediaView.addView(imageView, params);
                                        // new URL throws before any view is added, so a bad
                                        // URL skips the whole tile.
                                        imageView.setTag(imageTagIndex++);
                                        // A tap stores the tapped tile's index and the whole
                                        // shared tileUrls list under IntentHelper keys, then opens
                                        // the media screen.
                                        imageView.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                int tag = (Integer) v.getTag();
                                                IntentHelper.addObjectForKey(tag, "KEY_SELECTED_INDEX");
                                                IntentHelper.addObjectForKey(tileUrls, "KEY_URL_LIST");
                                                VHIntentService.loadMediaActivity(mContext);
                                            }
                                        });
                                    }
                                    catch (Exception e){
                                        VHService.logE(e);
                                    }
                                }
                            }
                            // No tile was added because every image was of another type or had a
                            // bad URL, so the empty scroller is hidden.
                            if (imageTagIndex == 0) {
                                HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.linear_images_scroller);
                                horizontalScrollView.setVisibility(GONE);
                            }
                            else if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
                                final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.linear_images_scroller);
                                // In RTL the strip is scrolled to the right edge of its last tile
                                // after 100 ms, so it opens at the end that holds the product's
                                // first image.
                                horizontalScrollView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            View lastTile = productDetailsLinearLayout.getChildAt(productDetailsLinearLayout.getChildCount() - 1);
                                            VHService.log("thisindex=" +  (productDetailsLinearLayout.getChildCount() - 1));
                                            int lastTileRight = lastTile.getRight();
                                            horizontalScrollView.scrollTo(lastTileRight, 0);
                                        } catch (NullPointerException e) {
                                            VHService.logE(e);
                                        }
                                    }
                                },100);
                            }
                        }
                        catch (NullPointerException e) {
                            VHService.logE(e);
                        }
                    }
                });
            }

            else {
                // No images at all: the scroller is hidden without posting any work.
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.linear_images_scroller);
                horizontalScrollView.setVisibility(GONE);
            }
        }
    }
    
    /**
     * Stretches the background image to the taller of the scroller and its content, less 10
     * pixels; a 600-pixel scroller holding 900 pixels of content gives 890. It then makes the
     * background and the long description remove the host's dim effect.
     */
    private void setupBG() {

        int height = mScrollView.getMeasuredHeight();
        int totalHeight = mScrollView.getChildAt(0).getMeasuredHeight();
        if (height < totalHeight) {
            height = totalHeight;
        }
        ImageView bgImageView = (ImageView) findViewById(R.id.im_back);
        bgImageView.getLayoutParams().height = height - 10;

        VHService.log("bgImageView Height: " + height + " TotalHeight: " + totalHeight);

        // Both listeners return true, consuming every touch event on these views.
        bgImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            // On finger lift the host is tried as CatalogueActivity first; if that cast fails,
	            // the catch retries as CataloguePhoneActivity, so the context must be one of the
	            // two.
	            if(event.getAction() == MotionEvent.ACTION_UP){
                    try{
                        ((CatalogueActivity)mContext).removeDimEffect();
                    }catch (Exception e){
                        ((CataloguePhoneActivity)mContext).removeDimEffect();
                    }
	            }
				return true;
			}
		});
        TextView descTextView1 = (TextView) findViewById(R.id.desc_text_view1);
        // Same lift handling on the long description text.
        descTextView1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
	            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    try{
                        ((CatalogueActivity)mContext).removeDimEffect();
                    }catch (Exception e){
                        ((CataloguePhoneActivity)mContext).removeDimEffect();
                    }
	            }
				return true;
			}
		});

    }
    
    /**
     * Returns to the summary face. The gallery tiles are cleared on every call, so the next
     * bringFront starts from an empty strip; the faces switch only when the detail face (child 0)
     * is showing.
     */
    public void bringBack() {
    	VHService.log("ProductItemView::bringBack()");
        LinearLayout linear_images = (LinearLayout) findViewById(R.id.linear_images);
        try
        {
            linear_images.removeAllViews();
            if(viewSwitcher.getDisplayedChild() == 0){
                // The slide mirrors bringFront: the details leave downward and the summary enters
                // from the top.
                if (product.catalogue.productsLayout == VHProductsLayout.VHProductsLayoutPromotionView &&
                        VHService.isTablet(mContext)) {
                    View view1 = viewSwitcher.getChildAt(0);
                    View view2 = viewSwitcher.getChildAt(1);
                    Animation anim1 = VHAnimationHelper.outToBottom(viewSwitchAnimTime);
                    Animation anim2 = VHAnimationHelper.inFromTop(viewSwitchAnimTime);
                    view1.startAnimation(anim1);
                    view2.startAnimation(anim2);
                    viewSwitcher.showNext();
                }
                else {
                    AnimationFactory.flipTransition(viewSwitcher, AnimationFactory.FlipDirection.LEFT_RIGHT, viewSwitchAnimTime);
                }

    			// The scroller is deactivated only when a switch happened.
    			mScrollView.isActive = false;
            }
        }
        catch (NullPointerException e) {
            // A missing gallery container or switcher lands here; the error is logged and the card
            // stays on its current face.
            VHService.logE(e);
        }

    }
    
    /**
     * Detaches drawables and removes the child views of this card, then drops the gallery
     * reference.
     */
    public void dealloc() {
    	unbindDrawables(this);
    	productDetailsLinearLayout = null;
    }
    
    /**
     * Walks the view tree depth first, clearing each background's callback and then emptying each
     * group. AdapterView subclasses are not emptied because they do not support removeAllViews.
     * Any exception ends the walk without being reported.
     */
    protected void unbindDrawables(View view) {
    	try{
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
    	} catch(Exception e){
    		
    	}
    }

    /**
     * The order button shows only when the product's action is enabled; it is themed with the
     * forward-button background and labelled with the action name. The "+" appears only for
     * cart-enabled catalogues, and the button aligns to the parent edge the current language asks
     * for. A click opens the product through showProductDetails.
     */
    private void setUpOrderButton(LinearLayout btnAddToCart, TextView txtPlus, TextView txtOrderTextView) {
        if (this.product.actionEnabled) {

            btnAddToCart.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());
            txtOrderTextView.setTypeface(VHFontManager.aileronLight);
            txtOrderTextView.setText(this.product.getActionName());

            if(this.cartEnabled){
                txtPlus.setVisibility(View.VISIBLE);
                txtPlus.setText("+");
                txtPlus.setTypeface(VHFontManager.aileronRegular);
            }else{
                txtPlus.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btnAddToCart.getLayoutParams();
            params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
            btnAddToCart.setLayoutParams(params);

            btnAddToCart.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    showProductDetails();
                }
            });
            btnAddToCart.setVisibility(View.VISIBLE);
        } else {
            btnAddToCart.setVisibility(View.GONE);
        }
    }
}
