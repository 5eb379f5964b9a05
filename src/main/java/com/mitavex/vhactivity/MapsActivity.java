/*
 * Shows an interactive map of places that are grouped into categories, together with a side panel
 * for choosing a group, a bottom strip of location cards and a detail popover. onCreate hides the
 * panels and requests the map data; on success the JSON is parsed into vhMap and
 * DownloadMapsGroupImages builds pin icons on a worker thread. Its onPostExecute calls initMap,
 * which adds the markers, fills the group panel and applies the group filter through
 * setupGoogleMapsWithGroup, which in turn rebuilds the bottom strip. Fields such as markerMap,
 * isExpanded and the two selected-view fields are shared by the listeners and inner views. The
 * start-up steps must run in this order, because initMap reads the icon bitmaps and vhMap.
 */
package com.mitavex.vhactivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.VHAnimationHelper;
import com.mitavex.VHAnimationListener;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHMap;
import com.mitavex.vhmodel.VHMapGroup;
import com.mitavex.vhmodel.VHMapHome;
import com.mitavex.vhmodel.VHMapLocation;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends VHActivityWithHeader {
	AQuery aQuery;
	private GoogleMap googleMap;
    private VHMap vhMap;
    /**
     * Maps each location marker to its VHMapLocation and is filled only in initMap. Home markers
     * are never put here, so filtering skips them and their info-window clicks find no entry.
     */
    HashMap<Marker, VHMapLocation> markerMap = new HashMap<Marker, VHMapLocation>();
    /**
     * Pin icon for each group, built in DownloadMapsGroupImages.doInBackground. A group whose
     * download failed has no entry here.
     */
    HashMap<VHMapGroup, Bitmap> bitmapHashMap = new HashMap<VHMapGroup, Bitmap>();
    /**
     * Icon for each home marker, downloaded in the background. Homes without an entry get no
     * marker at all.
     */
    HashMap<VHMapHome, Bitmap> homeBitmapHashMap = new HashMap<VHMapHome, Bitmap>();
    private LinearLayout bottomLinearLayout;
	private LinearLayout rightLinearLayout;
    private RelativeLayout locationGroupsScroller;
    private HorizontalScrollView horizontalScrollView;
    
    RelativeLayout popOverLayout;
    /**
     * True when the group panel sits at translationX = -leftMargin and false at 0. Only
     * moveGroupsPanel's animation-end listeners change it after start-up.
     */
    boolean isExpanded = false;
    
    /**
     * Updated by MapGroupItemView.setSelected(true) and by the "show all" item's constructor.
     * setupGoogleMapsWithGroup re-applies its highlight.
     */
    MapGroupItemView selectedMapGroupItemView = null;
    MapItemView selectedMapItemView = null;
	/**
	 * Lets the bottom strip's first fill run the delayed initial selection from mNavItem once.
	 * Later fills only scroll back to the start.
	 */
	private boolean isFirst = true;
	/**
	 * Blocks a second panel slide while one is running. It is cleared in the animators' end
	 * listeners.
	 */
	private boolean isGroupsPanelAnimating = false;

    
    /**
     * Returns a copy of the bitmap with rounded corners, clipped by drawing an opaque mask first
     * and the source through SRC_IN. Only the pixels covered by the mask keep the source colours.
     */
    static public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = (float)pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        
        // Fills the left 40 pixels of the mask fully. With a radius up to 40 px the left corners
        // therefore stay square, and only the right corners are rounded.
        Rect rect1 = new Rect(0 , 0, 40, bitmap.getHeight());
        canvas.drawRect(rect1, paint);

        // SRC_IN keeps each source pixel only where the mask is opaque. This is why the mask has
        // to be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private VHGenericNavigableItem mNavItem;
    
	public MapsActivity() {
		super();
		// The navigation item is read at construction, before onCreate. onCreate logs it and uses
		// its name and targetUri, so it must already be stored under KEY_MAP by then.
		mNavItem = (VHGenericNavigableItem) IntentHelper.getObjectForKey("KEY_MAP");
	}
    
    /**
     * Runs on the UI thread once the icons have been downloaded. It adds location and home
     * markers, builds the group panel, applies the requested group filter and reveals the panels.
     * It then schedules the first slide of the group panel.
     */
    public void initMap() {
    
	    Iterator<VHMapLocation> iter = vhMap.mapLocations.iterator();
	    while(iter.hasNext()) {
	    	VHMapLocation mapPoint = iter.next();
	    	VHService.log("adding location |" + mapPoint.getName() + "|");
	    	Marker marker;
	    	try {
	    		// If no pin was built for the group, or creating the descriptor throws, the catch
	    		// block adds the same marker with the default icon. This way every location still
	    		// appears and is registered in markerMap.
	    		Bitmap bmp = bitmapHashMap.get(mapPoint.group);
		    	marker = googleMap.addMarker(new MarkerOptions().position(mapPoint.coordinate).title(mapPoint.getName()).snippet(mapPoint.group.getName()).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
		        markerMap.put(marker, mapPoint);
	    	} catch(Exception e) {
	    		VHService.logE(e);
	    		marker = googleMap.addMarker(new MarkerOptions().position(mapPoint.coordinate).title(mapPoint.getName()).snippet(mapPoint.group.getName()));
		        markerMap.put(marker, mapPoint);
	    	}
	    }
	    
	    // Homes need a downloaded icon to appear. They are kept out of markerMap, so group
	    // filtering never hides them.
	    if (vhMap.mapHomes != null && vhMap.mapHomes.size() > 0) {
	    	Iterator<VHMapHome> homeIter = vhMap.mapHomes.iterator();
	    	while(homeIter.hasNext()) {
	    		VHMapHome home = homeIter.next();
				Bitmap bmp = homeBitmapHashMap.get(home);
				if (bmp != null) {
		    		googleMap.addMarker(new MarkerOptions().position(home.coordinate).title(home.getName()).snippet(home.getShortDescription()).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
				}
	    	}
	    }
	    
	    setupLocationGroups();
	    
	    // Selects the group whose id equals the requested one. If no group matches, no filtering
	    // runs and the bottom strip stays empty until the user picks a group.
	    if (mNavItem.groupIdentifier != null) {
    		Iterator<VHMapGroup> iter1 = vhMap.mapGroups.iterator();
    		while(iter1.hasNext()) {
    			VHMapGroup group = iter1.next();
    			if (group.id.equals(mNavItem.groupIdentifier)) {
    	    		setupGoogleMapsWithGroup(group);
    	    		break;
    			}
    		}

	    } else {
	    	// A null group shows every location and fits the camera to all of them.
	    	setupGoogleMapsWithGroup(null);
	    }
	    
    	hideLoading();
    	bottomLinearLayout.setVisibility(View.VISIBLE);
    	rightLinearLayout.setVisibility(View.VISIBLE);
    	locationGroupsScroller.setVisibility(View.VISIBLE);
    	
    	horizontalScrollView.setVisibility(View.VISIBLE);
    	
    	// Resets the panel to translationX 0 in the collapsed state. The moveGroupsPanel call 1.5
    	// s later then slides it to -leftMargin and sets isExpanded to true.
    	isExpanded = false;
    	locationGroupsScroller.setAlpha(0);
		ObjectAnimator oa = ObjectAnimator.ofFloat(locationGroupsScroller, "alpha", 1);
		oa.setDuration(500);
		oa.start();
    	
    	locationGroupsScroller.setTranslationX(0);
    	Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				moveGroupsPanel();
			}
		}, 1500);
		
		final ImageView overlayImageView = (ImageView) findViewById(R.id.overlay);
		
		// The first touch on the overlay collapses the panel if it is open and removes the
		// overlay. Returning false passes the touch on to the views beneath.
		overlayImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (isExpanded)
					moveGroupsPanel();
				overlayImageView.setVisibility(View.GONE);
				return false;
			}
		});
		
    }
    
	/**
	 * Every event is passed through unchanged. The ACTION_DOWN case has no effect.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
				break;
		}
		
		//calls the super method to ensure we don't miss any events 
        //that we're not handling 
		return super.dispatchTouchEvent(ev); 
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState);
			// The whole set-up is inside one try block, so an exception here is logged and the
			// activity stays with only the steps completed so far.
			VHService.getInstance().sendScreen("Maps");	        
            VHService.log("NAV ITEM MAPS group id: " + mNavItem.groupIdentifier + "product id: " + mNavItem.productIdentifier);

	        setContentView(R.layout.activity_maps);
	        
	        aQuery = new AQuery(this);
	        bottomLinearLayout = (LinearLayout) findViewById(R.id.locationPoints);
	        rightLinearLayout = (LinearLayout) findViewById(R.id.locationGroups);
	        locationGroupsScroller = (RelativeLayout) findViewById(R.id.locationGroupsScroller);
	        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.location_item_scroller);
	        
	        // The panels stay invisible until initMap has data to show.
	        bottomLinearLayout.setVisibility(View.INVISIBLE);
	    	rightLinearLayout.setVisibility(View.INVISIBLE);
	    	locationGroupsScroller.setVisibility(View.INVISIBLE);
	    	horizontalScrollView.setVisibility(View.INVISIBLE);
	    	
	    	// Starts with the panel shifted left by its own left margin and marked expanded. For
	    	// example, a leftMargin of 200 gives translationX -200.
	    	RelativeLayout.LayoutParams labelLp = (RelativeLayout.LayoutParams)locationGroupsScroller.getLayoutParams();
	    	float dist = -labelLp.leftMargin ;
	    	
	    	locationGroupsScroller.setTranslationX(dist);
	    	isExpanded  = true;
	        
	        googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	        googleMap.getUiSettings().setCompassEnabled(false);
	        googleMap.getUiSettings().setZoomControlsEnabled(false);
	        // Only location markers are in markerMap. Clicking the info window of a home marker
	        // finds null and does nothing.
	        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					VHMapLocation mapPoint = markerMap.get(marker);
					if (mapPoint != null) {
						showPopover(marker);
					}
				}
			});
	        
	        // The loading indicator is hidden either in the failure block or at the end of
	        // initMap.
	        showTransLoading("");
	        
	        actionBarHelper.setTitle(mNavItem.getName());
	        
	        // The callback creates a new VHMap from the response text. The icon download that
	        // leads to initMap starts only if the JSON parses.
	        VHService.getInstance().getMapsData(new Block() {
				
				@Override
				public void successBlock(Object object) {
					vhMap = new VHMap();
					try {
						JSONObject json = new JSONObject(object.toString());
						vhMap.updateFromJSONObject(json);
						new DownloadMapsGroupImages().execute("");
					} catch (JSONException e) {
						VHService.logE(e);
					}
				}
				
				@Override
				public void failureBlock(Object object) {
					hideLoading();
					VHService.logE("Error in retrieving Map Data: " + object.toString(), null);
				}
			}, mNavItem.targetUri);
	        
	        
    	} catch (Exception e) {
    		VHService.logE(e);
    	}
    }
    
    /**
     * Back first closes a visible popover, and only a second press leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
    	if (popOverLayout != null && popOverLayout.getVisibility() == View.VISIBLE) {
    		hidePopover();
    	} else
    		super.onBackPressed();
    }
    
    /**
     * Shows only the markers whose groupId equals group.id, ignoring case, or all markers when
     * group is null. It fits the camera to the shown markers and rebuilds the bottom strip from
     * them.
     */
    protected void setupGoogleMapsWithGroup(VHMapGroup group) {
    	try {
	    	HashMap<Marker, VHMapLocation> markerLocationHashMap = new HashMap<Marker, VHMapLocation>();
	    	Iterator<Map.Entry<Marker, VHMapLocation>> iter = markerMap.entrySet().iterator();
	        while (iter.hasNext()) {
				Map.Entry<Marker, VHMapLocation> pairs = iter.next();
		        Marker marker = pairs.getKey();
				VHMapLocation point = pairs.getValue();
		        
		        // Closes any open info window, so a window left over from the previous filter is
		        // not shown on a hidden marker.
		        marker.hideInfoWindow();
		        
		        if (group != null) {
		        	if (point.groupId.equalsIgnoreCase(group.id)) {
		        		markerLocationHashMap.put(marker, point);
		        		marker.setVisible(true);
		        	} else {
		        		marker.setVisible(false);
		        	}
		        } else {
		        	markerLocationHashMap.put(marker, point);
		        	marker.setVisible(true);
		        }
	        }
	    	
	    	// LatLngBounds.Builder.build() throws when nothing was included, so for a group with no
	    	// locations the camera stays where it is and the bottom strip is emptied.
	    	LatLngBounds.Builder bc = new LatLngBounds.Builder();
	    	Iterator<Map.Entry<Marker, VHMapLocation>> iter1 = markerLocationHashMap.entrySet().iterator();
	        while (iter1.hasNext()) {
				Map.Entry<Marker, VHMapLocation> pairs = iter1.next();
				VHMapLocation point = pairs.getValue();
	    		bc.include(point.coordinate);
	        }
	    
	        // Fits all shown locations with 100 px padding over 1000 ms. scrollBy(0, 0) keeps the
	        // camera still when the set is empty, because build() would throw.
	        googleMap.animateCamera(markerLocationHashMap.isEmpty() ? CameraUpdateFactory.scrollBy(0, 0) : CameraUpdateFactory.newLatLngBounds(bc.build(), 100), 1000, null);
	        
	        setupLocationItems(markerLocationHashMap);
	        
	        // Re-highlights the current group item. A tap in MapGroupItemView deselects that item
	        // right after this call, before it selects itself.
	        if (selectedMapGroupItemView != null)
	        	selectedMapGroupItemView.setSelected(true);
    	} catch (Exception e) {
    		VHService.logE(e);
    	}
    }
    
    /**
     * Slides the strip out over 250 ms and then replaces its cards with one MapItemView per entry.
     * The cards follow HashMap iteration order, which is not sorted. The strip is then slid back
     * in.
     */
    protected void setupLocationItems(final HashMap<Marker, VHMapLocation> markerLocationHashMap) {
		Animation anim = VHAnimationHelper.outToBottom(250);
		
		bottomLinearLayout.startAnimation(anim);
		
		final MapsActivity activity = this;
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
		    	// Each card gets 12 px on its left and right, so two neighbouring cards are 24 px
		    	// apart.
		    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    	params.setMargins(12, 0, 12, 0); //substitute parameters for left, top, right, bottom

		    	bottomLinearLayout.removeAllViews();
		    	
		    	Iterator<Map.Entry<Marker, VHMapLocation>> iter1 = markerLocationHashMap.entrySet().iterator();
		    	while (iter1.hasNext()) {
					Map.Entry<Marker, VHMapLocation> pairs = iter1.next();
					Marker marker = pairs.getKey();
					VHMapLocation point = pairs.getValue();
		        
					MapItemView mapItemView = new MapItemView(activity, marker, point);
					bottomLinearLayout.addView(mapItemView, params);

		        }

				Animation anim = VHAnimationHelper.inFromBottom(250, 250);
				
				bottomLinearLayout.startAnimation(anim);
				
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Only after the first fill, and 2000 ms later, the card whose location id
						// matches productIdentifier is clicked programmatically. This selects it,
						// opens its info window and scrolls to it.
						if (isFirst) {
							isFirst = false;
							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								
								@Override
								public void run() {
	        						if (mNavItem.productIdentifier != null) {
	        							for (int i = 0; i < bottomLinearLayout.getChildCount(); i++) {
	        								View view = bottomLinearLayout.getChildAt(i);
	        								if (view instanceof MapItemView) {
	        									MapItemView mi = (MapItemView) view;
	        			        				if (mi.mLocation.id.equals(mNavItem.productIdentifier)) {
	        			        					mi.handleMapItemClick();
	        			        					break;
	        			        				}
	        								}
	        							}
	        						} else {
	        							horizontalScrollView.smoothScrollTo(0, 0);
	        						}

								}
							}, 2000);
						} else
							horizontalScrollView.smoothScrollTo(0, 0);

					}
				});

				
			}
		});
    	
    }
    
    /**
     * Wires the expand button and adds the group items to the right-hand panel. The first item is
     * the "show all" entry with a null group, followed by one item per group in vhMap order.
     */
    protected void setupLocationGroups() {
    	Button btnExpand = (Button) locationGroupsScroller.findViewById(R.id.btn_expand);

    	// This listener has no effect. The touch listener below returns true for every event, so
    	// the button's click handling never runs.
    	btnExpand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
    	
    	// Swipes and taps are read from raw touch events. startX is set to -1 once a swipe has
    	// acted, which makes later MOVE events of the same gesture do nothing.
    	btnExpand.setOnTouchListener(new View.OnTouchListener() {
			float startX = 0;
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_UP:
					// A release within 40 px of the press point counts as a tap and toggles the
					// panel. For example, a press at 100 and a release at 130 gives 30, which
					// toggles.
					if ((int)Math.abs(arg1.getX() - startX) < 40)
						moveGroupsPanel();
					startX = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					if (startX < 0)
						break;
					
					// Example: a press at 100 and a move to 160 gives a diff of 60, which is over
					// 50 and opens the panel if it is collapsed. A move to 40 gives -60 and
					// collapses the panel if it is open.
					int diff = (int) (arg1.getX() - startX);
					if (diff > 50) {
						startX = -1;
						if (!isExpanded)
							moveGroupsPanel();
					} else if (diff < -50) {
						startX = -1;
						if (isExpanded)
							moveGroupsPanel();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					startX = arg1.getX();
					break;
				}
				return true;
			}
		});
    	

    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.setMargins(0, 1, 0, 0); //substitute parameters for left, top, right, bottom

    	// The constructor of this null-group item makes it the default selection and records the
    	// two "show all" labels. A group matching groupIdentifier replaces that selection below.
    	MapGroupItemView view = new MapGroupItemView(getApplicationContext(), null);
    	rightLinearLayout.addView(view, params);
			
    	Iterator<VHMapGroup> iter = vhMap.mapGroups.iterator();
    	while (iter.hasNext()) {
    		
    		VHMapGroup group = iter.next();
    		MapGroupItemView mapGroupItemView = new MapGroupItemView(getApplicationContext(), group);
        	rightLinearLayout.addView(mapGroupItemView, params);
        	if (group.id.equals(mNavItem.groupIdentifier)) {
        		selectedMapGroupItemView = mapGroupItemView;
        	}
    	}		
			
    }
    
    /**
     * Toggles the group panel between translationX -leftMargin and 0. It also swaps the "show all"
     * label, so that the short text is shown when collapsed and the full text when expanded.
     */
    private void moveGroupsPanel() {
		// Calls made while a slide is running are dropped instead of queued.
		if (isGroupsPanelAnimating) {
			return;
		}
		
		isGroupsPanelAnimating = true;
		
		RelativeLayout.LayoutParams labelLp = (RelativeLayout.LayoutParams)locationGroupsScroller.getLayoutParams();
    	float dist = -labelLp.leftMargin ;
    	// Expanded to collapsed: the animation runs from -leftMargin to 0, and the state flips
    	// only when the animator ends.
    	if (isExpanded) {
    		ObjectAnimator oa = ObjectAnimator.ofFloat(locationGroupsScroller, "translationX", dist, 0);
    		oa.start();
    		oa.addListener(new VHAnimationListener() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					isExpanded = false;
					isGroupsPanelAnimating = false;
					
				}
			});
			// showAllTextView is null until the "show all" item exists. After that it points to
			// whichever of the two labels currently holds text.
			if (showAllTextView != null) {
				showAllTextView = selectAllShortTV;
				selectAllTitleTV.setText("");
				showAllTextView.setText(VHLanguageService.getInstance().stringForKey("INTERACTIVE_MAP_SHOW_ALL_SHORT"));
				
				Animation anim = VHAnimationHelper.fadeIn(600);
				showAllTextView.startAnimation(anim);
				
			}
		} else {
			// Collapsed to expanded: the animation runs from 0 to -leftMargin.
			ObjectAnimator oa = ObjectAnimator.ofFloat(locationGroupsScroller, "translationX", 0, dist);
			oa.start();
			oa.addListener(new VHAnimationListener() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					isExpanded = true;
					isGroupsPanelAnimating = false;
					
				}
			});
			if (showAllTextView != null) {
				showAllTextView = selectAllTitleTV;
				selectAllShortTV.setText("");
				showAllTextView.setText(VHLanguageService.getInstance().stringForKey("INTERACTIVE_MAP_SHOW_ALL"));

				Animation anim = VHAnimationHelper.fadeIn(600);
				showAllTextView.startAnimation(anim);
				
			}
		}
    }
    
	/**
	 * Builds an info window from map_info with the marker's title and snippet. Returning a view
	 * from getInfoWindow replaces the whole default window, so getInfoContents is not consulted.
	 */
	class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker arg0) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
	    	FrameLayout rLayout = (FrameLayout) inflater.inflate ( R.layout.map_info, null );
	    	TextView titleTextView = (TextView) rLayout.findViewById(R.id.txt_title);
	    	titleTextView.setTypeface(com.mitavex.vhservice.VHFontManager.aileronLight);
	    	titleTextView.setText(marker.getTitle());
	    	TextView subTitleTextView = (TextView) rLayout.findViewById(R.id.txt_subtitle);
	    	subTitleTextView.setTypeface(com.mitavex.vhservice.VHFontManager.aileronLight);
	    	subTitleTextView.setText(marker.getSnippet());
			return rLayout;
		}
		
	};
	
	/**
	 * A single row of the group panel. A null group makes it the "show all" row, which has no icon
	 * and uses a short label.
	 */
	private class MapGroupItemView extends RelativeLayout {
		VHMapGroup mGroup;
		RelativeLayout rootLayout;
		ImageView bgImageView;
		public TextView titleTextView;
		public TextView shortTitle;
		
		public MapGroupItemView(Context context, VHMapGroup group) {
			super(context);
			mGroup = group;

	        LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
	    	rootLayout = (RelativeLayout) inflater.inflate ( R.layout.map_group_item, null );
	    	
	    	
	    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	rootLayout.setLayoutParams(rlp);
	    	
	    	bgImageView = (ImageView) rootLayout.findViewById(R.id.bg_imageview);
	    	titleTextView = (TextView) rootLayout.findViewById(R.id.txt_group_name);
	    	titleTextView.setTypeface(VHFontManager.aileronLight);
	    	shortTitle = (TextView) rootLayout.findViewById(R.id.shortTitle);
	    	shortTitle.setTypeface(VHFontManager.aileronLight);
	    	ImageView imageView = (ImageView) rootLayout.findViewById(R.id.im_group_icon);
	    	
	    	// The icon is loaded asynchronously from the group's thumbnail URL. The target width
	    	// is read from the view at this point.
	    	if (group != null) {
	    		shortTitle.setText("");
	    		titleTextView.setText(group.getName());

				ImageOptions imageOptions = new ImageOptions();		    			
				imageOptions.targetWidth = imageView.getWidth();

		    	aQuery.id(imageView).image(group.thumbnailUrl(), imageOptions);
	    	}
	    	else {
	    		// Shares its two labels with the activity through selectAllTitleTV and
	    		// selectAllShortTV, so moveGroupsPanel can swap which one shows text.
	    		selectAllTitleTV = titleTextView;
	    		selectAllShortTV = shortTitle;
	    		imageView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
	    		titleTextView.setText("");
	    		
	    		shortTitle.setText(VHLanguageService.getInstance().stringForKey("INTERACTIVE_MAP_SHOW_ALL_SHORT"));
	    		
	    		showAllTextView = selectAllShortTV;
	    	}
	    	this.addView(rootLayout);

			// Uses the same swipe rules as the expand button, so a swipe on any row also moves the
			// panel. Here a tap changes the group filter instead of toggling the panel.
			this.setOnTouchListener(new OnTouchListener() {
				float startX = 0;
				
				@Override
				public boolean onTouch(View view, MotionEvent arg1) {
					switch (arg1.getAction()) {
					case MotionEvent.ACTION_UP:
						if ((int)Math.abs(arg1.getX() - startX) < 40) {
							// Tapping the row that is already selected does nothing, which avoids
							// reanimating the strip and the camera.
							if (selectedMapGroupItemView != view) {
								setupGoogleMapsWithGroup(group);
								if (selectedMapGroupItemView != null)
									selectedMapGroupItemView.setSelected(false);
								setSelected(true);
							}
						}
						startX = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						if (startX < 0)
							break;
						
						int diff = (int) (arg1.getX() - startX);
						if (diff > 50) {
							startX = -1;
							if (!isExpanded)
								moveGroupsPanel();
						} else if (diff < -50) {
							startX = -1;
							if (isExpanded)
								moveGroupsPanel();
						}
						break;
					case MotionEvent.ACTION_DOWN:
						startX = arg1.getX();
						break;
					}
					return true;
				}
			});
	    	
	    	
			if (group == null)
				selectedMapGroupItemView = this;
	    	
		}
		
		/**
		 * Selecting sets the activity-wide selectedMapGroupItemView, a gray background and the
		 * group colour as the icon tint. Deselecting sets a transparent background and a white
		 * tint. Either change fades the background in over 500 ms.
		 */
		@Override
		public void setSelected (boolean selected) {
			super.setSelected(selected);
			if (selected) {
				selectedMapGroupItemView = this;
				bgImageView.setBackgroundColor(getResources().getColor(R.color.translucent_gray));
				if (mGroup != null) {
					ImageView imageView = (ImageView) rootLayout.findViewById(R.id.im_group_icon);
					imageView.setColorFilter(mGroup.groupColor);
				}
			} else {
				bgImageView.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (mGroup != null) {
					ImageView imageView = (ImageView) rootLayout.findViewById(R.id.im_group_icon);
					imageView.setColorFilter(Color.WHITE);
				}
			}
			
			Animation anim = VHAnimationHelper.fadeIn(500);
			bgImageView.startAnimation(anim);
		}
	}
	
	/**
	 * A card in the bottom strip for one location and its marker. Tapping the card moves the map
	 * to the location and drives the info window and the popover.
	 */
	private class MapItemView extends RelativeLayout {
		
		Marker mMarker;
		VHMapLocation mLocation;
		ImageView thumbImageView;
		ImageView recommendedImageView;
		ImageView bgImageView;
		TextView titleTextView;
		TextView subTitleTextView;
		TextView descTextView;
		
		public MapItemView(Context context, Marker marker, VHMapLocation location) {
			super(context);
			mMarker = marker;
			mLocation = location;

	        LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
	    	RelativeLayout rLayout = (RelativeLayout) inflater.inflate ( R.layout.map_item, null );
	    	this.addView(rLayout);

	    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    	rLayout.setLayoutParams(rlp);
	    	
	    	thumbImageView = (ImageView) rLayout.findViewById(R.id.im_thumb);
	    	recommendedImageView = (ImageView) rLayout.findViewById(R.id.im_recommended);
	    	bgImageView = (ImageView) rLayout.findViewById(R.id.bg_imageview);

	    	titleTextView = (TextView) rLayout.findViewById(R.id.txt_title);
	    	
	    	titleTextView.setText(mLocation.getName());
	    	
	    	subTitleTextView = (TextView) rLayout.findViewById(R.id.txt_subtitle);
	    	subTitleTextView.setText(mLocation.group.getName());
	    	subTitleTextView.setTextColor(mLocation.group.groupColor);
	    	subTitleTextView.setShadowLayer(1, 2, 2, 0x99ffffff);
	    	
	    	// Uses the short description when it is non-null and non-empty, and the long
	    	// description otherwise.
	    	descTextView = (TextView) rLayout.findViewById(R.id.txt_desc);
	    	descTextView.setText(mLocation.getShortDescription());
	    	if (mLocation.getShortDescription() == null) {
	    		descTextView.setText(mLocation.getLongDescription());
	    	} else {
	    		if (mLocation.getShortDescription().length() < 1)
	    			descTextView.setText(mLocation.getLongDescription());
	    	}
	    	
	    	VHService.log("setting description " + mLocation.getShortDescription());
	    	
	    	// The gravity comes from the language service, so all three texts follow the current
	    	// language's alignment.
	    	int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
	    	titleTextView.setGravity(gravAlignment);
	    	subTitleTextView.setGravity(gravAlignment);
	    	descTextView.setGravity(gravAlignment);
					    		
	    	if (mLocation.recommended) {
	    		recommendedImageView.setVisibility(View.VISIBLE);
	    	} else {
	    		recommendedImageView.setVisibility(View.GONE);
	    	}

			// The thumbnail is loaded with 8 px rounded corners. Without a URL, the image's width
			// is set to 0 so the text takes its space.
			if (mLocation.thumbnailUrl() != null && mLocation.thumbnailUrl().length() > 0) {
				ImageOptions imageOptions = new ImageOptions();		    			
				imageOptions.round = 8;
				imageOptions.targetWidth = thumbImageView.getWidth();

		    	aQuery.id(thumbImageView).image(mLocation.thumbnailUrl(), imageOptions);
			} 
			else {
				thumbImageView.getLayoutParams().width = 0;
			}
	    	
	    	setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					handleMapItemClick();
				}
			});
	    	   	 
		}
		
		/**
		 * The first tap zooms to level 17 and opens the marker's info window, and a second tap
		 * while the window is open shows the popover. In both cases the card becomes selected and
		 * the strip scrolls to centre it.
		 */
		public void handleMapItemClick() {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation.coordinate, 17));
			if (mMarker.isInfoWindowShown())
				showPopover(mMarker);
			else {
				mMarker.showInfoWindow();
			}
			
			// Only one card is highlighted at a time: the previous card is cleared before this one
			// is marked.
			if (selectedMapItemView != null)
				selectedMapItemView.setSelected(false);
			setSelected(true);
			// Centres the card in the scroller. For example, x 900, a scroller width of 1080 and a
			// card width of 300 give 900 - (1080 - 300) / 2 = 510.
			int xOffset = (int)getX() ;
			VHService.log("xOffset=" + (xOffset - (horizontalScrollView.getWidth() - getWidth()) / 2));
			horizontalScrollView.smoothScrollTo(xOffset - (horizontalScrollView.getWidth() - getWidth()) / 2, 0);
		}
		
		@Override
		public void setSelected (boolean selected) {
			super.setSelected(selected);
			if (selected) {
				selectedMapItemView = this;
				titleTextView.setTextColor(Color.BLACK);
				descTextView.setTextColor(Color.BLACK);
				bgImageView.setBackgroundResource(R.color.bg_black_transparent_active);
				subTitleTextView.setShadowLayer(1, 2, 2, 0x99000000);
				
			} else {
				titleTextView.setTextColor(Color.WHITE);
				descTextView.setTextColor(Color.WHITE);
				bgImageView.setBackgroundResource(R.color.black_transparent_50p);
				subTitleTextView.setShadowLayer(1, 2, 2, 0x99ffffff);
			}
			
			Animation anim = VHAnimationHelper.fadeIn(500);
			bgImageView.startAnimation(anim);
		}
		
	}
	
	/**
	 * Fills the full-screen detail layer from the marker's location and shows it with a fade. The
	 * layer is inflated once and reused, with its views cached in a PopOverHolder tag.
	 */
	public void showPopover(Marker marker) {
		PopOverHolder holder = null;
		// The first call adds the layer over the whole content view. Tapping anywhere on it that a
		// child does not handle closes it.
		if (popOverLayout == null) {
	    	LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	popOverLayout = (RelativeLayout) layoutInflater.inflate(R.layout.map_popover, null);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			addContentView(popOverLayout, rlp);
			
			popOverLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					hidePopover();
				}
			});
			
			holder = new PopOverHolder();

			holder.layerTop = (RelativeLayout) popOverLayout.findViewById(R.id.layer_top);
			holder.topImageView = (ImageView) popOverLayout.findViewById(R.id.top_image);
			holder.titleTextView = (TextView) popOverLayout.findViewById(R.id.txt_title);
			holder.subTitleTextView = (TextView) popOverLayout.findViewById(R.id.txt_subtitle);
			holder.shortTextView = (TextView) popOverLayout.findViewById(R.id.txt_short);
			holder.longTextView = (TextView) popOverLayout.findViewById(R.id.txt_long);
			holder.iconImageView = (ImageView) popOverLayout.findViewById(R.id.icon_group);
			
			holder.titleTextView.setTypeface(VHFontManager.aileronLight);
			holder.subTitleTextView.setTypeface(VHFontManager.aileronLight);
			holder.shortTextView.setTypeface(VHFontManager.aileronLight);
			holder.longTextView.setTypeface(VHFontManager.aileronLight);
			
			popOverLayout.setTag(holder);

		} else {
			holder = (PopOverHolder) popOverLayout.getTag();
		}
		
		VHMapLocation loc = markerMap.get(marker);
		
		// The helper fills the action buttons into the popover and reports whether there are any.
		// The container is hidden when it reports none.
		boolean hasActions = MapDirectionsActivity.initProductActionsHolder(loc, this, popOverLayout);
		View actionsContainer = MapsActivity.this.findViewById(R.id.actionsContainer);
		if (hasActions)
			actionsContainer.setVisibility(View.VISIBLE);
		else actionsContainer.setVisibility(View.GONE);
		
		popOverLayout.setVisibility(View.VISIBLE);
		
		Animation anim = VHAnimationHelper.fadeIn(200);
		popOverLayout.startAnimation(anim);
		
		marker.hideInfoWindow();
		
		// Shifts the camera by 20% of the screen width over 200 ms. On a 1080 px wide screen this
		// is 216 px.
		googleMap.animateCamera(CameraUpdateFactory.scrollBy((float)(VHService.getScreenWidthInPixels(this) * 0.2), 0), 200, null);
		
		VHMapLocation mapPoint = markerMap.get(marker);
		
		holder.titleTextView.setText(mapPoint.getName());
		holder.subTitleTextView.setText(mapPoint.group.getName());
		holder.shortTextView.setText(mapPoint.getShortDescription());
		holder.longTextView.setText(mapPoint.getLongDescription());
    	int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
    	holder.titleTextView.setGravity(gravAlignment);
    	holder.subTitleTextView.setGravity(gravAlignment);
    	holder.shortTextView.setGravity(gravAlignment);
    	holder.longTextView.setGravity(gravAlignment);
		
		// The background is set again on each show and then tinted with the group colour through
		// its GradientDrawable.
		holder.layerTop.setBackgroundResource(R.drawable.shape_bg_with_rounded_top);
		GradientDrawable drawable = (GradientDrawable) holder.layerTop.getBackground().getCurrent();
		drawable.setColor(mapPoint.group.groupColor);
		
		if (mapPoint.contentImageUrl() != null && mapPoint.contentImageUrl().length() > 0) {
			holder.topImageView.setAlpha(1.0f);
			ImageOptions imageOptions = new ImageOptions();
			imageOptions.animation = AQuery.FADE_IN;
			imageOptions.round = 10;
			imageOptions.targetWidth = holder.topImageView.getWidth();
			aQuery.id(holder.topImageView).image(mapPoint.contentImageUrl(), imageOptions);
		} else {
			// The layer is reused, so a location without a content image hides the view. Otherwise
			// the image of the previously shown location would still be visible.
			holder.topImageView.setAlpha(0.0f);
		}
		
		// The group icon is loaded only when a thumbnail URL exists.
		if (mapPoint.group.thumbnailUrl() != null) {
			ImageOptions imageOptions = new ImageOptions();
			imageOptions.targetWidth = holder.iconImageView.getWidth();
			aQuery.id(holder.iconImageView).image(mapPoint.group.thumbnailUrl(), imageOptions);
		}
		
		// The alpha animation from 0 to 1 runs together with the fadeIn Animation started above.
		popOverLayout.setAlpha(0);
		ObjectAnimator oa = ObjectAnimator.ofFloat(popOverLayout, "alpha", 1);
		oa.start();
	}
	
	/**
	 * INVISIBLE keeps the layer in the hierarchy, so the next showPopover reuses it. onBackPressed
	 * checks for VISIBLE.
	 */
	public void hidePopover() {
		popOverLayout.setVisibility(View.INVISIBLE);

		Animation anim = VHAnimationHelper.fadeOut(200);
		popOverLayout.startAnimation(anim);
	}
	
	/**
	 * Caches the popover's child views so repeated shows skip findViewById. It is stored as the
	 * popover layout's tag.
	 */
	private class PopOverHolder{
		ImageView topImageView;
		TextView titleTextView;
		TextView subTitleTextView;
		TextView shortTextView;
		TextView longTextView;
		ImageView iconImageView;
		RelativeLayout layerTop;
		
	}
	
	/**
	 * Points to whichever "show all" label currently holds text, and stays null until the "show
	 * all" row is built.
	 */
	TextView showAllTextView;
    public TextView selectAllTitleTV;
	public TextView selectAllShortTV;
    
    /**
     * Downloads group thumbnails and home icons off the UI thread and then starts initMap on the
     * UI thread. Its maps are written in doInBackground and read in initMap after onPostExecute.
     */
    private class DownloadMapsGroupImages extends AsyncTask<String, Void, String> {
    	
    	@Override
    	protected void onPreExecute() {
    		
    	}
    		
    	@Override
    	protected String doInBackground(String... arg0)
    	{	
    		VHService.log("*************************************************************************** Download Starting.");

    		// The pin image is the base of every group icon and is decoded once for all groups.
    		Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.poi);  
            
    		Iterator<VHMapGroup> iter = vhMap.mapGroups.iterator();
    		while (iter.hasNext()) {
    			VHMapGroup group = iter.next();
            
    			// Each group is handled on its own, so a failed download or decode is logged and
    			// leaves only that group without an entry in bitmapHashMap.
    			try (InputStream stream = new URL(group.thumbnailUrl()).openStream()) {
    				Bitmap iconBitmap = BitmapFactory.decodeStream(stream);
    				Bitmap bmp = overlay(original, iconBitmap);
    				bitmapHashMap.put(group, bmp);
    			} catch (Exception e) {
    				VHService.logE(e);
    			}
    		}
            
    		// Home icons are stored as downloaded, with no overlay.
    		Iterator<VHMapHome> iter1 = vhMap.mapHomes.iterator();
    		while(iter1.hasNext()) {
    			VHMapHome home = iter1.next();
    			try (InputStream stream = new URL(home.iconImageUrl()).openStream()) {
    				VHService.log("Home Icon URL: " + home.iconImageUrl());
    				Bitmap iconBitmap = BitmapFactory.decodeStream(stream);
    				homeBitmapHashMap.put(home, iconBitmap);
    			} catch (Exception e) {
    				VHService.logE(e);
    			}
    		}
    		
    		VHService.log("***************************************************************************Maps icon Download Finished.");
    		return "Executed";
    	}
            
    	@Override
    	protected void onPostExecute(String result)
    	{
    		// Any exception thrown by initMap is discarded here without being logged.
    		try {
    			initMap();
    		} catch(Exception e) {
    		}
    	}
            
    	@Override
    	protected void onProgressUpdate(Void... values)
    	{}

    	/**
    	 * Draws bmp2, scaled to half of bmp1's width and height, on top of a copy of bmp1 at a
    	 * fixed offset. With margin 0, the result is the same size as bmp1.
    	 */
    	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
    		Bitmap bmOverlay = null;
    		int margin = 0;
    		int bmp1Width = bmp1.getWidth() - margin * 2;
    		int bmp1Height = bmp1.getHeight() - margin * 2;
    		// Example: a 100x120 pin gives a 50x60 icon.
    		Bitmap bmp2_resized = Bitmap.createScaledBitmap(bmp2, bmp1Width / 2, bmp1Height / 2, false);
    		bmOverlay = Bitmap.createBitmap(bmp1Width, bmp1Height, bmp1.getConfig());
    		Canvas canvas = new Canvas(bmOverlay);
    		canvas.drawBitmap(bmp1, new Matrix(), null);
    		// Both offsets are computed from bmp1's width. With the 100x120 pin this gives centreX
    		// = (100 - 50) / 3.8 ≈ 13.2 and centreY = (100 - 60) / 3.5 ≈ 11.4.
    		float centreX = (bmp1Width - bmp2_resized.getWidth()) / 3.8f;  
    		float centreY = (bmp1Width - bmp2_resized.getHeight()) / 3.5f ;
    		canvas.drawBitmap(bmp2_resized, centreX, centreY, null);
    		return bmOverlay;
    	}
    }
}
