/*
 * Builds the phone catalogue screen from a JSON user object. init parses it into a VHCatalogue and
 * then chooses between two layouts: the text layout, which is a ViewPager of per-group list
 * fragments with an overlay details panel, and the gallery layout. It then fills a horizontal
 * strip with one item per group, fades the body in, and may lay a splash page over everything.
 * customHeader sets up the action bar and loads the first group; a group tap then goes either to
 * loadGroup, which builds a gallery adapter from the group stored under "KEY_GROUP", or to
 * loadGroupForTextLayout, which moves the pager, whose page callback then highlights and centers
 * the strip item. The strip's child order must match catalogue.groups, because items are looked up
 * by index, and setProductDetailsForTextLayout fills and fades in one shared details holder.
 */
package com.mitavex.vhactivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.FixedSpeedScroller;
import com.mitavex.GroupItemView;
import com.mitavex.ProductItemView;
import com.mitavex.VHAnimationHelper;
import com.mitavex.VHAnimationListener;
import com.mitavex.VHGallery;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.fragments.CataloguePhoneListFragment;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueGroup;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHProductsLayout;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Phone variant of the catalogue screen; catalogue, groupGallery, gallery, actionBarHelper and the
 * cart slider state used here are inherited fields that init sets up.
 */
public class CataloguePhoneActivity extends CatalogueBaseActivity {

    /**
     * Only its duration is touched here: a group tap sets 350 before moving the pager, and any
     * pager scroll sets -1; every use is null-guarded.
     */
    private FixedSpeedScroller fixedSpeedScroller;
    /**
     * Used only in the text layout; each method that touches mPager either checks for that layout
     * or is reached only from text-layout paths.
     */
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * A single holder reused for every product shown in the text layout, created lazily either in
     * init (bound to the first product of the first group) or in setProductDetailsForTextLayout.
     */
    private ProductDetailsHolder productDetailsHolder;

    @Override
    void init(JSONObject userObject) {
        catalogue = new VHCatalogue();
        catalogue.updateFromJSONObject(userObject);

        if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
            setContentView(R.layout.activity_catalogue_text_layout);

            RelativeLayout bodyLayout = (RelativeLayout) findViewById(R.id.catalogue_relative_layout_body);
            // Hidden here and revealed further down by the alpha fade, so no half-built content
            // flashes on screen.
            bodyLayout.setVisibility(View.INVISIBLE);

            VHPage homePage = VHService.getInstance().getPageWithKey(VHService.KEY_HOME_PAGE);
            String bgImagePathToLoad = homePage.contentImageUrl();
            // The home page's content image is preferred and its thumbnail is the fallback; if
            // both are null, no background is loaded.
            if (bgImagePathToLoad == null) {
                bgImagePathToLoad = homePage.thumbnailUrl();
            }
            if (bgImagePathToLoad != null) {
                AQuery aq = new AQuery(this);
                ImageOptions options = new ImageOptions();
                options.memCache = true;
                options.targetWidth = findViewById(R.id.im_catalogue_bg).getWidth();
                aq.id(R.id.im_catalogue_bg).image(bgImagePathToLoad);
            }

            mPager = (ViewPager) findViewById(R.id.pager);
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Swiping the pager keeps the group strip in step: each newly selected page index
            // highlights and centers the group at that same index.
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                    // Every scroll callback sets the duration to -1, replacing the 350 that a
                    // group tap in getGroupImage sets just before moving the pager.
                    if (fixedSpeedScroller != null) {
                        fixedSpeedScroller.setDuration(-1);
                    }
                }

                @Override
                public void onPageSelected(int i) {
                    loadGroupForTextLayout(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // catalogue.groups.get(0) requires at least one group in the text layout; the holder
            // is built up front only when that first group has products.
            if (productDetailsHolder == null) {
                if (catalogue.groups.get(0).products.size() > 0) {
                    // The holder starts bound to the first product; setProductDetailsForTextLayout
                    // rebinds mProduct each time a product is shown.
                    productDetailsHolder = new ProductDetailsHolder(this, catalogue.groups.get(0).products.get(0));
                    productDetailsHolder.productDetailsLayout = (RelativeLayout) findViewById(R.id.product_details_layout);
                    productDetailsHolder.productDetailsLayout.setVisibility(View.INVISIBLE);

                    productDetailsHolder.productImageView = (ImageView) findViewById(R.id.im_product_details);
                    productDetailsHolder.titleTextView = (TextView) findViewById(R.id.title_textView);
                    productDetailsHolder.priceTextView = (TextView) findViewById(R.id.price_textView);
                    productDetailsHolder.descTextView = (TextView) findViewById(R.id.desc_textview);
                    productDetailsHolder.btnNext = (Button) findViewById(R.id.btn_next);
                    productDetailsHolder.btnPrev = (Button) findViewById(R.id.btn_prev);

                    productDetailsHolder.btnPrev.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
                    productDetailsHolder.btnNext.setText(VHLanguageService.getInstance().stringForKey("NEXT"));
                    productDetailsHolder.btnPrev.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getBackButtonBackground());
                    productDetailsHolder.btnNext.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());

                    // setupClick attaches listeners to btnNext and btnPrev, so both must be
                    // assigned above before this call.
                    productDetailsHolder.setupClick();
                } else {
                    // With an empty first group only the panel is hidden;
                    // setProductDetailsForTextLayout builds the holder later on demand.
                    RelativeLayout productDetailsLayout = (RelativeLayout) findViewById(R.id.product_details_layout);
                    productDetailsLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        groupHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.group_horizontal);
        groupNameTextView = (TextView) findViewById(R.id.txt_group_name);

        groupGallery = (LinearLayout) findViewById(R.id.groupGallery);
        // Clearing first keeps the strip one-to-one with catalogue.groups: child i is group i,
        // which customHeader and loadGroupForTextLayout(int) rely on when they fetch children by
        // index.
        groupGallery.removeAllViews();
        for (VHCatalogueGroup group : catalogue.groups) {
            groupGallery.addView(getGroupImage(group));
        }

        // The strip starts visible; hideGroups reads this flag and acts only while it is true.
        mIsGroupsShown = true;

        // customHeader runs after the strip is filled because it fetches the first group's item
        // view from groupGallery.
        hideLoading();
        customHeader();

        RelativeLayout bodyLayout = (RelativeLayout) findViewById(R.id.catalogue_relative_layout_body);
        bodyLayout.setVisibility(View.VISIBLE);
        // Made visible at alpha 0 and then animated to 1 after a 500 ms delay over 700 ms, so the
        // body is fully shown about 1.2 s after init.
        bodyLayout.setAlpha(0.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bodyLayout, "alpha", 1.0f);
        objectAnimator.setStartDelay(500);
        objectAnimator.setDuration(700);
        objectAnimator.start();
        objectAnimator.addListener(new VHAnimationListener() {

            @Override
            public void onAnimationEnd(Animator animator) {
            }
        });

        // The cart slider starts hidden and flagged down; setProductDetailsForTextLayout checks
        // isCartSliderUp before showing details.
        mCartSlider = (RelativeLayout) findViewById(R.id.cart_slider);
        isCartSliderUp = false;
        mCartSlider.setVisibility(View.INVISIBLE);

        // splashFirstTime is cleared before the splash is built, so a later check on this same
        // catalogue object skips it.
        if (catalogue.splashPageEnabled && catalogue.splashFirstTime) {
            catalogue.splashFirstTime = false;

            VHService.log("here1");
            final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.catalogue_relative_layout);
            // Inflated with no parent, so nothing is on screen until it is added to rootLayout at
            // the end of this block.
            final RelativeLayout splashLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.splash_layout, null);
            VHService.log("here2");
            final ImageView imageView = (ImageView) splashLayout.findViewById(R.id.im_catalogue_bg);

            AQuery aq = new AQuery(this);
            ImageOptions options = new ImageOptions();
            options.memCache = false;
            // The splash image is cached in files rather than in memory.
            options.fileCache = true;
            options.targetWidth = imageView.getWidth();
            aq.id(imageView).image(catalogue.contentImageUrl(), options);

            VHService.log("here3");

            TextView nameTextView = (TextView) splashLayout.findViewById(R.id.txt_group_name);
            nameTextView.setText(catalogue.getName());

            TextView descTextView = (TextView) splashLayout.findViewById(R.id.txt_desc);
            descTextView.setText(catalogue.getLongDescription());
            descTextView.setTypeface(VHFontManager.aileronRegular);
            descTextView.setMovementMethod(new ScrollingMovementMethod());

            // Horizontal alignment comes from the language service and is combined with vertical
            // centering.
            nameTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment() | Gravity.CENTER_VERTICAL);
            descTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment() | Gravity.CENTER_VERTICAL);

            final TextView continueButton = (TextView) splashLayout.findViewById(R.id.btn_continue);
            continueButton.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());
            continueButton.setText(catalogue.getActionName());

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) continueButton.getLayoutParams();
            // The continue button is pinned to whichever parent edge the language service chooses.
            layoutParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
            continueButton.setLayoutParams(layoutParams);

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled on the first tap so further taps during the fade can't start
                    // another animation or remove the splash twice.
                    continueButton.setEnabled(false);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(splashLayout, "alpha", 0f);
                    objectAnimator.start();
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once the fade ends, the splash's own drawables are unbound (the
                            // lookup runs inside splashLayout) and the splash is removed from the
                            // root.
                            unbindDrawables(splashLayout.findViewById(R.id.catalogue_relative_layout));
                            rootLayout.removeView(splashLayout);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });

            // Added last, so it sits above the catalogue body until the continue button removes
            // it.
            rootLayout.addView(splashLayout);
        }


    }

    /**
     * Does nothing for a catalogue with no groups. For non-text layouts it sets the title to the
     * catalogue name and hides the strip when there is exactly one group. For the text layout it
     * installs a custom action-bar button that toggles the strip through showHideGroups. It then
     * loads the first-load group, but only if that group has products.
     */
    void customHeader() {
        if (catalogue.groups.size() != 0) {
            if (catalogue.productsLayout != VHProductsLayout.VHProductsLayoutTextView) {
                if (catalogue.groups.size() == 1) {
                    // a single group needs no group strip
                    groupHorizontalScrollView.setVisibility(View.INVISIBLE);
                }

                actionBarHelper.setTitle(catalogue.getName());

            } else {

                // Inflated without a parent; only btnShowGroup is handed to the action bar helper.
                View customHeaderView = LayoutInflater.from(this).inflate(R.layout.catalogue_actionbar_group_btn, null);
                btnShowGroup = (RelativeLayout) customHeaderView.findViewById(R.id.catalogue_btn_show_group);
                btnShowGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHideGroups();
                    }
                });
                actionBarHelper.setCustomButton(btnShowGroup) ;

                TextView catalogue_tv_show_group = (TextView) customHeaderView.findViewById(R.id.catalogue_tv_show_group);
                catalogue_tv_show_group.setText(catalogue.getName());
            }

            // Only a group with products is loaded first.
            if (catalogue.groups.get(getSelectedGroupPosForFirstLoad()).products.size() != 0) {
                // The strip item is fetched by the same index as the group, which works because
                // init added one item per group in catalogue order.
                GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(getSelectedGroupPosForFirstLoad());

                if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
                    loadGroupForTextLayout(catalogue.groups.get(getSelectedGroupPosForFirstLoad()), tempItemView);
                } else {
                    loadGroup(catalogue.groups.get(getSelectedGroupPosForFirstLoad()), tempItemView);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only asks the VM to run garbage collection after pausing; the VM may ignore the request.
        System.gc();
    }

    @Override
    public void onDestroy() {
        VHService.log("CataloguePhoneActivity::onDestroy()");
        // Drawables under the body are unbound before the superclass teardown.
        unbindDrawables(findViewById(R.id.catalogue_relative_layout_body));
        super.onDestroy();
    }


    /**
     * The flag is cleared at once, so a second call during the 400 ms slide does nothing.
     * mIsAnimating is true while the slide runs, and the strip is set INVISIBLE at the end because
     * a view animation alone does not change the view's visibility.
     */
    public void hideGroups() {
        if (mIsGroupsShown) {
            mIsGroupsShown = false;
            Animation slideUpAnimation = VHAnimationHelper.outToTop(400);
            groupHorizontalScrollView.startAnimation(slideUpAnimation);
            slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    groupHorizontalScrollView.setVisibility(View.INVISIBLE);
                    mIsAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Strip items are built with the application context. A tap routes by layout: the text layout
     * first sets the scroller duration to 350 and then moves the pager, while other layouts
     * rebuild the gallery.
     */
    View getGroupImage(VHCatalogueGroup group) {
        GroupItemView groupItemView = new GroupItemView(getApplicationContext(), group);
        groupItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupItemView itemView = (GroupItemView) view;

                if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {

                    if (fixedSpeedScroller != null) {
                        fixedSpeedScroller.setDuration(350);
                    }

                    loadGroupForTextLayout(itemView.group, itemView);

                } else {

                    loadGroup(itemView.group, itemView);
                }
            }
        });
        return groupItemView;
    }

    /**
     * Reports the screen, highlights the tapped group, and stores the group under "KEY_GROUP" so
     * the new ProductItemAdapter can read it. It then releases the old gallery's item views,
     * attaches a fresh adapter to the gallery view, and wires the tap-to-flip and dim-overlay
     * behaviour.
     */
    private void loadGroup(VHCatalogueGroup group, GroupItemView itemView) {
        VHService.getInstance().sendScreen(catalogue.getName() + " : " + group.getName());

        int i;
        for (i = 0; i < groupGallery.getChildCount(); i++) {
            GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(i);
            tempItemView.setDeSelected();
        }
        itemView.setSelected();
        // This must happen before ProductItemAdapter is constructed below, because the adapter's
        // constructor reads the group from this key.
        IntentHelper.addObjectForKey(group, "KEY_GROUP");

        // TODO CHECK GROUP COUNT
        if (catalogue.groups.size() == 1) {
            // The name label is filled only for a single-group catalogue, which is the case where
            // customHeader hides the strip.
            groupNameTextView.setText(group.getName());
        }

        // Every current item view is deallocated before the gallery is looked up again by id and
        // given a new adapter with freshly built items.
        if (gallery != null) {
            for (i = 0; i < gallery.getChildCount(); i++) {
                ProductItemView productItemView = (ProductItemView) gallery.getChildAt(i);
                productItemView.dealloc();
            }

            gallery = null;
        }

        gallery = (VHGallery) findViewById(R.id.gallery);
        // set adapter
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ProductItemAdapter adapter = new ProductItemAdapter(this);
        gallery.setAdapter(adapter);

        // The dim overlay starts hidden; tapping it clears the dim effect.
        dimView = (ImageView) findViewById(R.id.dim_screen);
        dimView.setVisibility(View.INVISIBLE);
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDimEffect();
            }
        });

        // SET CLICK LISTENER
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only a tap on the gallery's currently selected item can flip it; a tap on any
                // other item just clears the dim effect.
                selectedItemView = (ProductItemView) gallery.getSelectedView();
                clickedItemView = (ProductItemView) view;

                if (selectedItemView == clickedItemView) {
                    // The position indexes group.products directly, matching the order in which
                    // the adapter built its item views.
                    VHCatalogueProduct product = group.products.get(position);

                    // flip only when the back side has something to show
                    boolean needToFlip = false;
                    if (product.getLongDescription() != null) {
                        if (product.getLongDescription().length() > 0) {
                            needToFlip = true;
                        } else {
                            if (product.photoURLs().size() > 0) {
                                needToFlip = true;
                            } else {
                                if (product.images.size() > 0) {
                                    needToFlip = true;
                                }
                            }
                        }
                    } else {
                        if (product.photoURLs().size() > 0) {
                            needToFlip = true;
                        } else {
                            if (product.images.size() > 0) {
                                needToFlip = true;
                            }
                        }
                    }

                    if (needToFlip) {
                        clickedItemView.flipView();
                        // After the flip, the screen is dimmed around the item while the gallery's
                        // vertical scroll view is active; otherwise any dim is removed.
                        if (gallery.isVerticalScrollViewActive()) {
                            dimScreen(clickedItemView);
                        } else {
                            removeDimEffect();
                        }
                    }

                } else {
                    removeDimEffect();
                }

            }
        });

        // Only the thumbnail layout with more than one product sets an initial selection, and it
        // does so without animation (false).
        if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutThumbnailView) {

            if (group.products.size() > 1) {
                gallery.setSelection(getSelectedProductPosForFirstLoad(getSelectedGroupPosForFirstLoad()), false);
            }
        }

        test();
    }



    /**
     * Called from the pager's onPageSelected. It highlights and centers the strip item but does
     * not call setCurrentItem, since the pager is already on this page.
     */
    private void loadGroupForTextLayout(int position) {

        VHService.getInstance().sendScreen(catalogue.getName() + " : " + catalogue.groups.get(position).getName());

        int i;
        for (i = 0; i < groupGallery.getChildCount(); i++) {
            GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(i);
            tempItemView.setDeSelected();
        }

        final GroupItemView itemView = (GroupItemView) groupGallery.getChildAt(position);
        itemView.setSelected();

        // center the selected group in the strip once it has been laid out
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                groupHorizontalScrollView.smoothScrollTo(
                        itemView.getLeft() - (groupHorizontalScrollView.getWidth() - itemView.getWidth()) / 2, 0);
            }
        }, 100);

        // TODO CHECK GROUP COUNT
        if (catalogue.groups.size() == 1) {
            // As in loadGroup, the name label is only updated when the catalogue has a single
            // group.
            groupNameTextView.setText(catalogue.groups.get(position).getName());
        }

    }


    @Override
    protected void phoneOveride() {
        if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(productDetailsHolder.productDetailsLayout, "alpha", 1f, 0f);
            objectAnimator.start();
            productDetailsHolder.productDetailsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Highlights the tapped group and moves the pager to that group's index; the resulting page
     * change then calls the int overload, which highlights again and centers the strip.
     */
    private void loadGroupForTextLayout(VHCatalogueGroup group, GroupItemView itemView) {

        VHService.getInstance().sendScreen(catalogue.getName() + " : " + group.getName());

        int i;
        for (i = 0; i < groupGallery.getChildCount(); i++) {
            GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(i);
            tempItemView.setDeSelected();
        }
        itemView.setSelected();

        mPager.setCurrentItem(catalogue.groups.indexOf(group));
    }


    @Override
    public void cartIsUP() {
        if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
            // Adds 75 pixels of bottom padding to the pager while the cart slider is up;
            // cartIsDown resets it to 0, and the other paddings are kept as they are.
            mPager.setPadding(mPager.getPaddingLeft(), mPager.getPaddingTop(), mPager.getPaddingRight(), 75);
        }
    }

    @Override
    public void cartIsDown() {
        if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
            mPager.setPadding(mPager.getPaddingLeft(), mPager.getPaddingTop(), mPager.getPaddingRight(), 0);
        }
    }

    /**
     * Reports the screen, builds the holder if it doesn't exist yet, hides the cart slider if it
     * is up, fills the title, price, description and image for this product, mirrors alignments
     * for the current language, and fades the panel in from alpha 0 to 1.
     */
    public void setProductDetailsForTextLayout(VHCatalogueProduct product) {

        VHService.getInstance().sendScreen("Product Details: " + product.getName());

        // Same lazy construction as in init, except the button texts are not set here because they
        // are set further down on every call.
        if (productDetailsHolder == null) {
            productDetailsHolder = new ProductDetailsHolder(this, product);

            productDetailsHolder.productDetailsLayout = (RelativeLayout) findViewById(R.id.product_details_layout);
            productDetailsHolder.productDetailsLayout.setVisibility(View.INVISIBLE);

            productDetailsHolder.productImageView = (ImageView) findViewById(R.id.im_product_details);
            productDetailsHolder.titleTextView = (TextView) findViewById(R.id.title_textView);
            productDetailsHolder.priceTextView = (TextView) findViewById(R.id.price_textView);
            productDetailsHolder.descTextView = (TextView) findViewById(R.id.desc_textview);
            productDetailsHolder.btnNext = (Button) findViewById(R.id.btn_next);
            productDetailsHolder.btnPrev = (Button) findViewById(R.id.btn_prev);

            productDetailsHolder.btnNext.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());
            productDetailsHolder.btnPrev.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getBackButtonBackground());

            productDetailsHolder.setupClick();
        }


        // Set on every call because setupClick only applied this for the product the holder was
        // built with.
        productDetailsHolder.btnNext.setVisibility( product.actionEnabled ? View.VISIBLE : View.GONE );

        MapDirectionsActivity.initProductActionsHolder(product, this, findViewById(R.id.catalogue_relative_layout));
        // swallow touches so they don't reach the list underneath
        productDetailsHolder.productDetailsLayout.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch on the panel, so taps don't fall through to the
            // list underneath.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        VHService.log( "IS CART SLIDER UP: " + isCartSliderUp );
        // The slider is put away while details are shown; the holder's btnPrev brings it back if
        // the cart has items.
        if (isCartSliderUp) {
            hideCartSlider();
        }

        productDetailsHolder.btnPrev.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
        productDetailsHolder.btnNext.setText(product.getActionName());

        // Rebinding mProduct makes btnNext act on the product now shown, not the one the holder
        // was created with.
        productDetailsHolder.mProduct = product;
        productDetailsHolder.titleTextView.setText(product.getName());
        productDetailsHolder.priceTextView.setText(product.getStringForLocalCurrency());


        // The long description is preferred; the short one is used when the long one is null or
        // empty.
        if ( product.getLongDescription() != null && product.getLongDescription().length() > 0 ) {
            productDetailsHolder.descTextView.setText(product.getLongDescription());
        } else {
            productDetailsHolder.descTextView.setText(product.getShortDescription());
        }

        productDetailsHolder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
        // Price and the next button take the opposite side (the true argument), while title,
        // description and the prev button take the language's primary side.
        productDetailsHolder.priceTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment(true));
        productDetailsHolder.descTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) productDetailsHolder.titleTextView.getLayoutParams();
        layoutParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
        productDetailsHolder.titleTextView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) productDetailsHolder.priceTextView.getLayoutParams();
        layoutParams1.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
        productDetailsHolder.priceTextView.setLayoutParams(layoutParams1);

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) productDetailsHolder.btnPrev.getLayoutParams();
        layoutParams2.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
        productDetailsHolder.btnPrev.setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) productDetailsHolder.btnNext.getLayoutParams();
        layoutParams3.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
        productDetailsHolder.btnNext.setLayoutParams(layoutParams3);

        AQuery aQuery = new AQuery(this);

        ImageOptions options = new ImageOptions();
        // Corners are rounded with a radius of 8, and the target width is read from the image
        // view.
        options.round = 8;
        options.targetWidth = productDetailsHolder.productImageView.getWidth();

        String urlString = product.contentImageUrl();

        (aQuery.id(productDetailsHolder.productImageView)).image(urlString, options);

        // Made visible before the 0-to-1 alpha animation so the fade can actually be seen.
        productDetailsHolder.productDetailsLayout.setVisibility(View.VISIBLE);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(productDetailsHolder.productDetailsLayout, "alpha", 0f, 1f);
        objectAnimator.start();
    }

    /**
     * Builds every ProductItemView eagerly in the constructor from the group stored under
     * "KEY_GROUP", so that key must be set before construction. getView ignores convertView and
     * returns the prebuilt view for the position, and getItem and getItemId both return the
     * position itself.
     */
    private class ProductItemAdapter extends BaseAdapter {
        private Context mContext;
        ArrayList<ProductItemView> productItemArrayList = new ArrayList<ProductItemView>();
        VHCatalogueGroup mGroup;

        public ProductItemAdapter(Context c) {
            mContext = c;
            mGroup = (VHCatalogueGroup) IntentHelper.getObjectForKey("KEY_GROUP");
            for (VHCatalogueProduct product : mGroup.products) {
                ProductItemView productItemView = new ProductItemView(mContext, product, catalogue);
                productItemArrayList.add(productItemView);
            }
        }

        public int getCount() {
            return mGroup.products.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // item views are created up front in the constructor
        public View getView(int position, View convertView, ViewGroup parent) {

            return productItemArrayList.get(position);
        }

    }

    /**
     * One page per catalogue group. A state adapter may drop pages and ask for them again, so
     * getItem creates and sets up a new list fragment each time it is called.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            CataloguePhoneListFragment cataloguePhoneListFragment = new CataloguePhoneListFragment();
            cataloguePhoneListFragment.setupWithGroup(catalogue.groups.get(position), catalogue);
            return cataloguePhoneListFragment;
        }

        @Override
        public int getCount() {
            return catalogue.groups.size();
        }
    }


    /**
     * The caller assigns the view fields after construction and must assign btnNext and btnPrev
     * before calling setupClick.
     */
    class ProductDetailsHolder {

        Context mContext;
        VHCatalogueProduct mProduct;
        RelativeLayout productDetailsLayout;
        ImageView productImageView;
        TextView titleTextView;
        TextView priceTextView;
        TextView descTextView;
        Button btnNext;
        Button btnPrev;

        public ProductDetailsHolder( Context context, VHCatalogueProduct product ) {
            mContext = context;
            mProduct = product;
            // Gives the product a back-reference to the current catalogue, which
            // VHIntentService.actionProduct receives along with the product.
            mProduct.catalogue = catalogue;
        }

        public void setupClick() {

            VHService.log( mProduct.getName() + " mProduct.actionEnabled=" + mProduct.actionEnabled );
            // This goes through the activity's productDetailsHolder field, which at both call
            // sites already refers to this holder.
            productDetailsHolder.btnNext.setVisibility( mProduct.actionEnabled ? View.VISIBLE : View.GONE );
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set again on each tap because setProductDetailsForTextLayout swaps mProduct
                    // without touching its catalogue field.
                    mProduct.catalogue = catalogue;
                    VHIntentService.actionProduct( mContext, mProduct );
                }
            });

            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A 200 ms fade-out whose end callback hides the panel; the listener is added
                    // before start so the end event is not missed.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(productDetailsHolder.productDetailsLayout, "alpha", 1f, 0f);
                    objectAnimator.setDuration(200);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            productDetailsHolder.productDetailsLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimator.start();

                    // Pairs with setProductDetailsForTextLayout hiding the slider: closing the
                    // details panel brings the slider back, but only when the cart has items.
                    if (VHCartService.getInstance().cartItems.size() > 0) {
                        showCartSlider();
                    }
                }
            });
        }

    }

}
