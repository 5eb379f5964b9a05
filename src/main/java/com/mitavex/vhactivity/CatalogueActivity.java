/*
 * Builds a hotel catalogue screen from a JSON object and shows its groups and products in one of
 * two ways. init parses the JSON into a VHCatalogue and fills a horizontal strip with one
 * GroupItemView per group. It then calls customHeader, which loads the first group to show. In the
 * text layout, a group is shown as a ListView of rows plus a details panel that is filled through
 * setProductDetailsForTextLayout. In the thumbnail and promotion layouts, a group is shown in a
 * VHGallery backed by ProductItemAdapter, whose item views are built ahead of time. Tapping a
 * group calls the loader that matches catalogue.productsLayout, and an optional splash overlay
 * covers the screen until its continue button fades it out.
 */
package com.mitavex.vhactivity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.GroupItemView;
import com.mitavex.ProductItemView;
import com.mitavex.VHGallery;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueGroup;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHProductsLayout;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Catalogue screen whose state lives in the catalogue, group, gallery and selection fields; every
 * group switch passes through loadGroup or loadGroupForTextLayout.
 */
public class CatalogueActivity extends CatalogueBaseActivity {
	/**
	 * Only set in the text layout, where it is the target for the group or home-page background
	 * image.
	 */
	private ImageView imageView;
	/**
	 * Created once, by the first text-layout group load that has products; later loads reuse it
	 * and only change mProduct.
	 */
	private ProductDetailsHolder productDetailsHolder = null;
	/**
	 * The gallery click listener reads this field rather than a captured value, so after a group
	 * switch a click at position p indexes into the new group's products.
	 */
	private VHCatalogueGroup group;

	@Override
  void init(final JSONObject jsonObject) {
	  VHService.log("CatalogueActivity::init()");
	  catalogue = new VHCatalogue();
	  catalogue.updateFromJSONObject(jsonObject);

		// Only the text layout sets a content view here; for other layouts the findViewById calls
		// below resolve against the view already in place.
		if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
			setContentView(R.layout.activity_catalogue_text_layout);
			imageView = (ImageView) findViewById(R.id.im_catalogue_bg);
		} 
		
  	groupHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.group_horizontal);
		groupNameTextView = (TextView) findViewById(R.id.txt_group_name);
		
		VHService.log("item Name: " + catalogue.getActionName());
		VHService.log("item Group: " + catalogue.groups);
		

		groupGallery = (LinearLayout) findViewById(R.id.groupGallery);
		// Clearing first keeps a repeated init from adding a second set of group views.
		groupGallery.removeAllViews();

		// Child order matches catalogue.groups, so child i belongs to group i; customHeader relies
		// on this when it picks a child by position.
		for (VHCatalogueGroup group : catalogue.groups) {
			groupGallery.addView(getGroupImage(group));
		}

		mIsGroupsShown = true;

		customHeader();

		hideLoading();

		// Non-text layouts fade the body in from alpha 0 to 1 over 1500 ms with a decelerating
		// curve.
		if (catalogue.productsLayout != VHProductsLayout.VHProductsLayoutTextView) {
			RelativeLayout bodyLayout = (RelativeLayout) this.findViewById(R.id.catalogue_relative_layout_body);
			bodyLayout.setVisibility(View.VISIBLE);
			bodyLayout.setAlpha(0.0f);
	
			ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(bodyLayout, "alpha", 1.0f);
			fadeAnimator.setInterpolator(new DecelerateInterpolator());
			fadeAnimator.setDuration(1500);
			fadeAnimator.start();
		}
		
		// The cart slider starts hidden and is marked as not raised.
		mCartSlider = (RelativeLayout)findViewById(R.id.cart_slider);
		isCartSliderUp = false;
		mCartSlider.setVisibility(View.INVISIBLE);
		
	  // The flag is cleared before the overlay is built, so the splash is shown at most once for
	  // this catalogue object.
	  if (catalogue.splashPageEnabled && catalogue.splashFirstTime) {
	  	catalogue.splashFirstTime = false;
	  	
	  	final RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.catalogue_relative_layout);
	  	final RelativeLayout splashLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.splash_layout, null);
	  	
	  	ImageView iv = (ImageView)splashLayout.findViewById(R.id.im_catalogue_bg);
	  	VHService.log("loading from here");
	  	AQuery aq = new AQuery(this);
	  	ImageOptions options = new ImageOptions();
	  	options.memCache = false;
	  	options.fileCache = true;
	  	options.animation = AQuery.FADE_IN;
      options.targetWidth = iv.getWidth();
	  	VHService.log("loading from here4");
      aq.id(iv).image(catalogue.contentImageUrl(), options);
      
      
      TextView nameTextView = (TextView)splashLayout.findViewById(R.id.txt_group_name);
      nameTextView.setText(catalogue.getName());
      
      TextView descTextView = (TextView)splashLayout.findViewById(R.id.txt_desc);
      descTextView.setText(catalogue.getLongDescription());
      descTextView.setTypeface(VHFontManager.aileronLight);
	    descTextView.setMovementMethod(new ScrollingMovementMethod());
	    
	    // Combines vertical centring with the horizontal alignment the language service returns
	    // for the current language.
	    nameTextView.setGravity(Gravity.CENTER_VERTICAL | VHLanguageService.getInstance().getGravityAlignment());
			descTextView.setGravity(Gravity.CENTER_VERTICAL | VHLanguageService.getInstance().getGravityAlignment());
      
      final TextView continueButton = (TextView)splashLayout.findViewById(R.id.btn_continue);
      continueButton.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());
      
      continueButton.setText(catalogue.getActionName());
      continueButton.setVisibility(View.VISIBLE);
      
			RelativeLayout.LayoutParams params =
					(RelativeLayout.LayoutParams) continueButton.getLayoutParams();
			// Adds the language-dependent parent-alignment rule, so the continue button's side
			// follows the text direction.
			params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
			continueButton.setLayoutParams(params);

      continueButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Disabling the button stops a second tap from starting another fade on the
					// same overlay.
					continueButton.setEnabled(false);
					
					final ObjectAnimator animator = ObjectAnimator.ofFloat(splashLayout, "alpha", 0.0f);
					animator.start();
					
					// The listener is added after start(), but it still gets onAnimationEnd,
					// because the end comes on a later animation frame.
					animator.addListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) { }
						
						@Override
						public void onAnimationRepeat(Animator animation) { }
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// Only after the fade ends are the drawables released and the overlay
							// removed, so the fade stays visible until then.
							unbindDrawables(splashLayout.findViewById(R.id.catalogue_relative_layout));
							rootLayout.removeView(splashLayout);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) { }
					});
				}
      });
      
    	// Added last so it is drawn over the catalogue until the continue button removes it.
    	rootLayout.addView(splashLayout);
	  }
  }

  /**
   * Sets the back button and title, then loads the first-load group. It returns early when there
   * are no groups or when group 0 has no products, even if another group is the one selected for
   * first load.
   */
  void customHeader() {
		actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_BACK);
		actionBarHelper.setTitle(catalogue.getName());
		
		if (catalogue.groups.size() == 0) return;
		
		if (catalogue.groups.get(0).products.size() == 0) return;
		
		// The strip child at the same index as the group, which relies on init having added one
		// view per group in order.
		final GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(getSelectedGroupPosForFirstLoad());
		
		if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
			loadGroupForTextLayout(catalogue.groups.get(getSelectedGroupPosForFirstLoad()), tempItemView);
		} else { // Thumbnail or Promotion View
			loadGroup(catalogue.groups.get(getSelectedGroupPosForFirstLoad()), tempItemView);
		} 

  	// With one group the strip is hidden; both loaders show that group's name in groupNameTextView
  	// instead.
  	if (catalogue.groups.size() == 1) {
  		groupHorizontalScrollView.setVisibility(View.INVISIBLE);
  	}
	}

  /**
   * Each group view's click routes to the loader for the catalogue's layout, passing the view
   * itself so it can be marked selected.
   */
  View getGroupImage(VHCatalogueGroup group) {
  	GroupItemView groupItemView = new GroupItemView(getApplicationContext(), group);
  	
  	groupItemView.setOnClickListener(new OnClickListener() {
  		public void onClick(View view) {
				GroupItemView itemView = (GroupItemView) view;

				if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutTextView) {
					loadGroupForTextLayout(itemView.group, itemView);
				} else { // Thumbnail or Promotion View
					loadGroup(itemView.group, itemView);
				}
  		}
  	});
  	
  	return groupItemView;
  }

	/**
	 * Reports the screen, clears the selection on every strip item, selects the tapped one, then
	 * loads the group into the gallery.
	 */
	private void loadGroup(final VHCatalogueGroup group, GroupItemView itemView) {		
		VHService.getInstance().sendScreen(catalogue.getName() + " : " + group.getName());
		
		for (int i = 0; i < groupGallery.getChildCount(); i++) {
			GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(i);
			tempItemView.setDeSelected();
		}

		itemView.setSelected();
		loadGroupAfterDelay(group);
		this.test();
	}
	
	/**
	 * Runs straight away; nothing here delays it. The first call wires up the gallery, dim view,
	 * adapter and click listener, and later calls reuse the adapter found on the gallery.
	 */
	private void loadGroupAfterDelay(final VHCatalogueGroup groupToLoad) {
		group = groupToLoad;
		VHService.log("load group after delay");
		if (catalogue.groups.size() == 1) {
      groupNameTextView.setText(group.getName());
    }

		ProductItemAdapter adapter;

		if (gallery == null) {
			 gallery = (VHGallery) findViewById(R.id.gallery);		
		
			dimView = (ImageView) findViewById(R.id.dim_screen);
			dimView.setVisibility(View.INVISIBLE);
			dimView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { removeDimEffect(); }
			});
			
			adapter = new ProductItemAdapter(this);
			
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// A tap acts only when the tapped view is the gallery's selected view; tapping
					// any other item just clears the dim effect.
					selectedItemView = (ProductItemView) gallery.getSelectedView();					
					clickedItemView = (ProductItemView) view;
					
					if (selectedItemView == clickedItemView) {
						VHCatalogueProduct product = group.products.get(position);
						
						// Flips when the long description is non-empty, or there are photo URLs,
						// or there are images. For example, a null description, 0 photos and 2
						// images gives a flip; an empty description with 0 photos and 0 images
						// gives none.
						boolean flip = true;
						if (product.getLongDescription() != null) {
							if (product.getLongDescription().length() > 0) {
								flip = true;
							} else if (product.photoURLs().size() > 0) {
								flip = true;
							} else if (product.images.size() > 0) {
								flip = true;
							} else {
								flip = false;
							}
						} else if (product.photoURLs().size() > 0) {
							flip = true;
						} else if (product.images.size() > 0) {
							flip = true;
						} else {
							flip = false;
						}
						
						if (flip) {
							clickedItemView.flipView();
							
							// After a flip, the screen is dimmed only if the gallery reports its
							// vertical scroll view as active; otherwise any dim is removed.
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
		} else {
			adapter = (ProductItemAdapter)gallery.getAdapter();
		}
		
		// setGroup rebuilds every product view before the gallery is told its data changed.
		adapter.setGroup(group);
		adapter.notifyDataSetChanged();
		
		// handle product layout view
		if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutThumbnailView) {
			// Both layouts jump without animation to the first-load product of the first-load
			// group's position, even when the user tapped another group.
			if (group.products.size() > 0) {
				gallery.setSelection(getSelectedProductPosForFirstLoad(getSelectedGroupPosForFirstLoad()), false);
			}
		} else if (catalogue.productsLayout == VHProductsLayout.VHProductsLayoutPromotionView) {
			if (group.products.size() > 0) {
				gallery.setSelection(getSelectedProductPosForFirstLoad(getSelectedGroupPosForFirstLoad()), false);
			}
		}
	}

	// for text layout
	private void loadGroupForTextLayout(VHCatalogueGroup group, GroupItemView itemView) {
		// Reports the screen and sets the background, then marks the tapped group selected. It
		// then rebuilds the product list, selects its first row and slides the list in.
		VHService.getInstance().sendScreen(catalogue.getName() + " : " + group.getName());

		VHService.log("load group for text layout");
		
		// Uses the group's content image when it is non-empty. Otherwise it uses the home page's
		// content image, or its thumbnail if that is null; when both are null no image is loaded
		// and the previous background stays.
		if (group.contentImageUrl() != null && group.contentImageUrl().length() > 0) {			
			String contentUrl = group.contentImageUrl();
			VHService.log("IMAGE URL: " + contentUrl);
	  	AQuery aq = new AQuery(this);
      ImageOptions options = new ImageOptions();
      // Group images skip the memory cache while the home-page image uses it; both use the file
      // cache and fade in only when fetched from the network.
      options.memCache = false;
      options.fileCache = true;
      options.animation = AQuery.FADE_IN_NETWORK;
      options.targetWidth = findViewById(R.id.im_catalogue_bg).getWidth();
      
	  	VHService.log("loading from here2");
      aq.id(imageView).image(contentUrl, options);
		} else {
			VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_HOME_PAGE);

	  	String imageURL = page.contentImageUrl();

	  	if (imageURL == null) {
	  		imageURL = page.thumbnailUrl();
	  	}
	  	
	  	if (imageURL != null) {
		  	AQuery aq = new AQuery(this);
		  	
		  	ImageOptions options = new ImageOptions();
		  	options.memCache = true;
		  	options.fileCache = true;
		  	options.animation = AQuery.FADE_IN_NETWORK;
        options.targetWidth = findViewById(R.id.im_catalogue_bg).getWidth();
        
	  	VHService.log("loading from here3");
        aq.id(imageView).image(imageURL, options);
	  	}
		}

		for (int i = 0; i < groupGallery.getChildCount(); i++) {
			GroupItemView tempItemView = (GroupItemView) groupGallery.getChildAt(i);
			tempItemView.setDeSelected();
		}

		itemView.setSelected();
		
  	if (catalogue.groups.size() == 1) {
      groupNameTextView.setText(group.getName());
  	}
		
		// Must come before the adapter is constructed, because the adapter takes its group from
		// this key; moving it later would show the previous group's products.
		IntentHelper.addObjectForKey(group, "KEY_GROUP");
		
		final ListView listView = (ListView) findViewById(R.id.list_product);

		// A new adapter is made on every group load, so rows always reflect the group just stored.
		final ProductTextLayoutListAdapter adapter = new ProductTextLayoutListAdapter(this);

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				// A position past the end of the products hides the list instead of selecting
				// anything.
				if (group.products.size() > position) {
					listView.setVisibility(View.VISIBLE);
					VHCatalogueProduct product = group.products.get(position);
	
					selectedProduct = product;
	
					// Redrawing the rows turns the newly selected product's text black and all
					// other rows white.
					adapter.notifyDataSetChanged();
					setProductDetailsForTextLayout(product);
					
					// Scrolls the tapped row to half the list height; for example, an 800 px list
					// puts the row's top 400 px from the list's top.
					int scrollOffsetFromTop = (int)(listView.getHeight() * 0.50f);

					listView.smoothScrollToPositionFromTop(position, scrollOffsetFromTop);
				} else {
					listView.setVisibility(View.INVISIBLE);
				}
			}
		});

		// set product details view
		if (productDetailsHolder == null && group.products.size() > 0) {
			// Bound to the group's first product and to the detail views found by id; the click
			// handler is attached once here.
			productDetailsHolder = new ProductDetailsHolder(this, group.products.get(0));
			productDetailsHolder.productDetailsLayout = (RelativeLayout) findViewById(R.id.product_details_layout);
			productDetailsHolder.productDetailsLayout.setAlpha(0.0f);
			productDetailsHolder.titleTextView = (TextView) findViewById(R.id.title_textView);
			productDetailsHolder.priceTextView = (TextView) findViewById(R.id.price_textView);
			productDetailsHolder.descTextView = (TextView) findViewById(R.id.desc_textview);
			productDetailsHolder.btnLayout = (LinearLayout) findViewById(R.id.btn_add_to_order);
			
			productDetailsHolder.descTextView.setMovementMethod(new ScrollingMovementMethod());
			productDetailsHolder.setupClick();

			productDetailsHolder.descTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
		}
		
		// Simulates a tap on row 0 to select the first product and fill the details panel. For an
		// empty group the handler's size check fails, so the list is hidden and the details are
		// left untouched.
		listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, 0);
		
		// The list starts one list-height lower and transparent, then slides up and fades in
		// together after 50 ms.
		listView.setTranslationY(listView.getHeight());
		listView.setAlpha(0.0f);
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(ObjectAnimator.ofFloat(listView, "translationY", 0),
				  										 ObjectAnimator.ofFloat(listView, "alpha", 1));
		
		animatorSet.setStartDelay(50);
	  animatorSet.start();
	}

	/**
	 * Fades the details panel out, rebinds all its text and layout rules once the fade ends, then
	 * fades it back in; productDetailsHolder must already exist.
	 */
	private void setProductDetailsForTextLayout(final VHCatalogueProduct product) {
		VHService.getInstance().sendScreen("Product Details: " + product.getName());
		
		// Set before the fade, so a tap on the order button during the animation already acts on
		// the new product.
		productDetailsHolder.mProduct = product;
		
		ObjectAnimator animator = ObjectAnimator.ofFloat(productDetailsHolder.productDetailsLayout, "alpha", 1.0f, 0.0f);

		animator.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Called with the product and the catalogue root view before any panel text is
				// rebound.
				MapDirectionsActivity.initProductActionsHolder(product, getContext(), findViewById(R.id.catalogue_relative_layout));
				
				productDetailsHolder.titleTextView.setText(product.getName());
				productDetailsHolder.priceTextView.setText(product.getStringForLocalCurrency());
				
				String descriptionText;
				// Prefers the long description and falls back to the short one when it is null or
				// empty.
				if (product.getLongDescription() != null && product.getLongDescription().length() > 0) {
					descriptionText = product.getLongDescription();
				} else {
					descriptionText = product.getShortDescription();
				}
				
				productDetailsHolder.descTextView.setText(descriptionText);
				
				productDetailsHolder.descTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

				RelativeLayout.LayoutParams params =
						(RelativeLayout.LayoutParams) productDetailsHolder.titleTextView.getLayoutParams();
				params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
				productDetailsHolder.titleTextView.setLayoutParams(params);
				productDetailsHolder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
				
				RelativeLayout.LayoutParams params2 =
						(RelativeLayout.LayoutParams) productDetailsHolder.priceTextView.getLayoutParams();
				// The price uses the true-argument variants of the alignment calls, while the
				// title uses the plain ones.
				params2.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
				productDetailsHolder.priceTextView.setLayoutParams(params2);
				productDetailsHolder.priceTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment(true));
				
				ObjectAnimator animator = ObjectAnimator.ofFloat(productDetailsHolder.productDetailsLayout, "alpha",
																												 0.0f, 1.0f);
				animator.start();

				productDetailsHolder.btnLayout.setVisibility(View.VISIBLE);
				TextView txtView = ((TextView) findViewById(R.id.txt_order));
				TextView plusTextView = ((TextView) findViewById(R.id.txt_plus));
				
				// With the cart on, the label is the localized basket text. With it off, the plus
				// sign is hidden and the label becomes the product's action name only if its
				// action is enabled; otherwise the previous label stays.
				if (catalogue.cartEnabled) {
					txtView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_ADD_TO_BASKET"));
				} else {
					plusTextView.setVisibility(View.GONE);
					if (product.actionEnabled) {
						txtView.setText(product.getActionName());
					}
				}
				
				// Overrides the VISIBLE set just above: the button is shown only when the
				// product's action is enabled.
				if (product.actionEnabled) {
					productDetailsHolder.btnLayout.setVisibility(View.VISIBLE);
				} else {
					productDetailsHolder.btnLayout.setVisibility(View.INVISIBLE);
				}
				
				RelativeLayout.LayoutParams params3 =
						(RelativeLayout.LayoutParams) productDetailsHolder.btnLayout.getLayoutParams();
				params3.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
				productDetailsHolder.btnLayout.setLayoutParams(params3);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		animator.start();
	}

	/**
	 * Holds the text-layout details panel views and the product they show; the order button sends
	 * whichever product mProduct holds when tapped.
	 */
	class ProductDetailsHolder {
		VHCatalogueProduct mProduct;
		Context mContext;

		RelativeLayout productDetailsLayout;
		TextView titleTextView;
		TextView priceTextView;
		TextView descTextView;
		LinearLayout btnLayout;

		public ProductDetailsHolder(Context context, VHCatalogueProduct product) {
			mContext = context;
			mProduct = product;
			mProduct.catalogue = catalogue;
		}

		public void setupClick() {
			btnLayout.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getPrimaryAccentBackground());
			
			btnLayout.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					VHService.log("this is where i need to check the target URI of the product #1");
					// Set again because setProductDetailsForTextLayout swaps in other products
					// without setting their catalogue.
					mProduct.catalogue = catalogue;
					VHIntentService.actionProduct(mContext, mProduct);
				}
			});
		}
	}
	
	/**
	 * Per-row view references and product; a new one is made on every getView call and is not
	 * stored on the row.
	 */
	private class RowViewHolder {
		Context mContext;
		
		TextView titleTextView;
		TextView priceTextView;
		TextView plusTextView;
		VHCatalogueProduct product;
		LinearLayout textLayout;

		public RowViewHolder(Context c) {
			mContext = c;
		}

		public void setupClick() {
			plusTextView.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getPrimaryAccentBackground());
			plusTextView.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					product.catalogue = catalogue;
					VHIntentService.actionProduct(mContext, product);
					VHService.getInstance().sendScreen("Product Details: " + product.getName());
				}
			});
		}
	};

	/**
	 * Lists the products of the group stored under "KEY_GROUP", read once when the adapter is
	 * constructed.
	 */
	private class ProductTextLayoutListAdapter extends BaseAdapter {
		private Context mContext;
		private VHCatalogueGroup mGroup;

		public ProductTextLayoutListAdapter(Context c) {
			mContext = c;
			mGroup = (VHCatalogueGroup) IntentHelper.getObjectForKey("KEY_GROUP");
		}

		public int getCount() {
			return mGroup.products.size();
		}

		public Object getItem(int position) {
			return mGroup.products.get(position);
		}

		public long getItemId(int position) {
			// Every row reports the same id of 0.
			return 0;
		}

		/**
		 * Reuses a recycled row when one is given, but looks up its views, builds a new holder and
		 * attaches the plus-sign click handler on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RowViewHolder holder;
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				row = inflater.inflate(R.layout.catalogue_text_row, parent, false);
			} 

			holder = new RowViewHolder(mContext);
			holder.textLayout = (LinearLayout) row.findViewById(R.id.linear_text);
			holder.titleTextView = (TextView) row.findViewById(R.id.title_textView);
			holder.priceTextView = (TextView) row.findViewById(R.id.price_textView);
			holder.plusTextView = (TextView) row.findViewById(R.id.plus_textview);

			holder.setupClick();
			
			holder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
			holder.priceTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

			// Guards the empty-group case, where row 0 is built for the simulated first tap but
			// has no product to show.
			if (mGroup.products.size() > 0) {
				VHCatalogueProduct product = mGroup.products.get(position);
				
				holder.titleTextView.setText(product.getName());
				holder.priceTextView.setText(product.getStringForLocalCurrency());
				
				if (product.actionEnabled) {
					holder.plusTextView.setVisibility(View.VISIBLE);
				} else {
					holder.plusTextView.setVisibility(View.INVISIBLE);
				}
				
				// Highlights by identity: only the row holding the same object as selectedProduct
				// gets black text.
				if (selectedProduct == product) {
					holder.titleTextView.setTextColor(Color.BLACK);
					holder.priceTextView.setTextColor(Color.BLACK);
				} else {
					holder.titleTextView.setTextColor(Color.WHITE);
					holder.priceTextView.setTextColor(Color.WHITE);
				}
				
				holder.product = product;
				
				// With the cart off, the plus sign is hidden whatever actionEnabled set above.
				// With it on, the text block and the plus sign get the plain and true-argument
				// alignment rules.
				if (catalogue.cartEnabled == false) {
					holder.plusTextView.setVisibility(View.INVISIBLE);
				} else {
					RelativeLayout.LayoutParams params =
							(RelativeLayout.LayoutParams) holder.textLayout.getLayoutParams();
					params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
					holder.textLayout.setLayoutParams(params);
					
					RelativeLayout.LayoutParams params2 =
							(RelativeLayout.LayoutParams) holder.plusTextView.getLayoutParams();
					params2.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
					holder.plusTextView.setLayoutParams(params2);
				}
			}
			return row;
		}
	}
	
	/**
	 * Keeps one ready-built ProductItemView per product of the current group; getView hands these
	 * back and ignores convertView, and getItem returns the position itself.
	 */
	private class ProductItemAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<ProductItemView> productItemArrayList = new ArrayList<ProductItemView>();
		private VHCatalogueGroup mGroup;

		public ProductItemAdapter(Context c) {
			mContext = c;
		}
		
		/**
		 * Calls dealloc on the old group's views before building one new view per product, in the
		 * group's order.
		 */
		public void setGroup(VHCatalogueGroup group) {
			mGroup = group;
			
			for (ProductItemView productItemView : productItemArrayList) {
				productItemView.dealloc();
			}
			productItemArrayList = new ArrayList<ProductItemView>();
			
			for (VHCatalogueProduct product : mGroup.products) {
				ProductItemView productItemView = new ProductItemView(mContext, product, catalogue);
				productItemArrayList.add(productItemView);
			}
		}
		public int getCount() {
			return productItemArrayList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return productItemArrayList.get(position);
		}
	};
}
