/*
 * Shows a map screen on a phone: it fetches map data for the navigation item stored under KEY_MAP,
 * downloads group and home icons on a background thread, then places markers on a Google map and
 * builds a horizontal strip of group filters and a vertical list of locations. Data flows from
 * getMapsData through VHMap parsing and DownloadMapsGroupImages into initMap, which runs only
 * after both bitmap maps are filled. Choosing a group filters markerMap, moves the camera and
 * rebuilds the list, and tapping a list item or an info window focuses the map and opens a popover
 * with the location's details. Shared flags such as isItemListUp and isGroupsShown, and the two
 * selected-view fields, record which panels are open and which item is highlighted.
 */
package com.mitavex.vhactivity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.VHAnimationHelper;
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
import com.google.android.gms.maps.CameraUpdate;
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

/**
 * Depends on VHActivityWithHeader for actionBarHelper and for the showTransLoading and hideLoading
 * calls made around the data fetch.
 */
public class MapsPhoneActivity extends VHActivityWithHeader {

	private ScrollView locationItemsScroller;
	private HorizontalScrollView locationGroupsScroller;

	/**
	 * Zoom level used when a single location is focused from the list.
	 */
	private final int ZOOM_LVL = 16;
	RelativeLayout popOverLayout;
	private GoogleMap googleMap;
	/**
	 * Maps each location marker to its location; home markers are never added, so info-window
	 * clicks and popovers respond only to locations. Filled in initMap and read by every filter
	 * pass.
	 */
	HashMap<Marker, VHMapLocation> markerMap = new HashMap<Marker, VHMapLocation>();
	
	/**
	 * Group pin icons built by DownloadMapsGroupImages on a background thread and read afterwards
	 * by initMap; a group whose download threw has no entry.
	 */
	HashMap<VHMapGroup,Bitmap> bitmapHashMap = new HashMap<VHMapGroup, Bitmap>();
	
	/**
	 * Home icons exactly as decoded, with no pin overlay; homes missing here get no marker.
	 */
	HashMap<VHMapHome,Bitmap> homeBitmapHashMap = new HashMap<VHMapHome, Bitmap>();
	

	RelativeLayout btnUp;
	
	/**
	 * True when the location list is slid up into view; bringUp and bringDown check it, so a
	 * repeated call does not restart the animation.
	 */
	boolean isItemListUp = true;
	boolean isExpanded = false;
	/**
	 * The highlighted group chip and list row; setSelected(true) on either view type writes itself
	 * here.
	 */
	MapGroupItemView selectedMapGroupItemView = null;
	MapItemView selectedMapItemView = null;
	private AQuery aQuery;
	private LinearLayout bottomLinearLayout;
	private LinearLayout topLinearLayout;
	boolean isGroupsShown = false;
	private TextView tableHeaderTextView;
	private RelativeLayout scrollHolder;
	private RelativeLayout mapHolderLayout;
    private VHGenericNavigableItem mNavItem;
    private VHMap vhMap;
    /**
     * Lets only the first camera finish slide the list up and open the requested product.
     */
    private boolean isFirst = true;
    
    /**
     * Reads the navigation item when the activity is constructed, before onCreate, so mNavItem is
     * set for the data request and for later filtering.
     */
    public MapsPhoneActivity() {
    	mNavItem = (VHGenericNavigableItem) IntentHelper.getObjectForKey("KEY_MAP");
    }
    
	/**
	 * Renders a view into a bitmap of its measured size after laying it out against the full
	 * screen metrics. The context must be an Activity, since its window manager supplies the
	 * display size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {

	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);        
	    view.setLayoutParams(new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT, 
	                    ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);

	    return bitmap;
	}
	
	
	/**
	 * Runs on the UI thread once the icons are downloaded. Markers must be in markerMap before
	 * setupLocationGroups is called, because a preselected group starts a filter pass over
	 * markerMap straight away.
	 */
	public void initMap(){
		for(VHMapLocation ml : vhMap.mapLocations){
			// Any exception while adding the pin with its group icon falls back to a marker with
			// the default pin, so the location is still placed and mapped.
			try{
				Bitmap bmp = bitmapHashMap.get(ml.group);
				Marker marker = googleMap.addMarker(new MarkerOptions().position(ml.coordinate).title(ml.getName()).snippet(ml.group.getName()).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
				markerMap.put(marker, ml);
			}
			catch(Exception e){
				VHService.logE(e);
				Marker marker = googleMap.addMarker(new MarkerOptions().position(ml.coordinate).title(ml.getName()).snippet(ml.group.getName()));
				markerMap.put(marker, ml);
			}			
		}

		if(vhMap.mapHomes != null && vhMap.mapHomes.size() > 0){
			for(VHMapHome home: vhMap.mapHomes){
				Bitmap bmp = homeBitmapHashMap.get(home);
				// Homes without a downloaded icon are skipped and get no marker.
				if(bmp != null){
					googleMap.addMarker(new MarkerOptions().position(home.coordinate).title(home.getName()).snippet(home.getShortDescription()).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
				}
			}
		}

		
		setupLocationGroups();


		// With a group id from the navigation item, only a matching group filters the map;
		// setupLocationGroups has already selected that group, so the filter runs a second time.
		// If no id matches, no filter pass runs here.
		if(mNavItem.groupIdentifier != null){
			for(VHMapGroup mg : vhMap.mapGroups){
				if(mg.id.equals(mNavItem.groupIdentifier)){
					setupGoogleMapsWithGroup(mg);
					break;
				}
			}
		}
		else{
			setupGoogleMapsWithGroup(null);
		}
		
		customHeader();
		
		
		
		
		// The views were hidden while loading and are shown only now that markers and groups
		// exist.
		hideLoading();
		bottomLinearLayout.setVisibility(View.VISIBLE);
		topLinearLayout.setVisibility(View.VISIBLE);
		locationGroupsScroller.setVisibility(View.VISIBLE);
		locationItemsScroller.setVisibility(View.VISIBLE);
		tableHeaderTextView.setVisibility(View.VISIBLE);
		scrollHolder.setVisibility(View.VISIBLE);
		btnUp.setVisibility(View.VISIBLE);
		
		
		// Pushes the list down by its own height so it starts off-screen; the first camera finish
		// then clears isItemListUp and slides it back to 0.
		scrollHolder.setTranslationY(locationItemsScroller.getHeight());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		try{
			VHService.getInstance().sendScreen("Maps");
			setContentView(R.layout.activity_maps);
			bottomLinearLayout = (LinearLayout)findViewById(R.id.locationPoints);
			topLinearLayout = (LinearLayout)findViewById(R.id.locationGroups);
			locationGroupsScroller = (HorizontalScrollView)findViewById(R.id.locationGroupsScroller);
			btnUp = (RelativeLayout)findViewById(R.id.btn_up);

			
			aQuery = new AQuery(this);
			locationItemsScroller = (ScrollView)findViewById(R.id.location_item_scroller);
			mapHolderLayout = (RelativeLayout)findViewById(R.id.mapHolder);
			tableHeaderTextView = (TextView)findViewById(R.id.txt_table_header);
			scrollHolder = (RelativeLayout) findViewById(R.id.scrollHolder);



			// INVISIBLE rather than GONE keeps these views laid out, so the getHeight calls in
			// initMap and customHeader return real sizes.
			bottomLinearLayout.setVisibility(View.INVISIBLE);
			topLinearLayout.setVisibility(View.INVISIBLE);
			locationGroupsScroller.setVisibility(View.INVISIBLE);
			locationItemsScroller.setVisibility(View.INVISIBLE);
			tableHeaderTextView.setVisibility(View.INVISIBLE);
			scrollHolder.setVisibility(View.INVISIBLE);
			btnUp.setVisibility(View.INVISIBLE);

			

			// Get map
			googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			ImageView overlay = (ImageView)findViewById(R.id.overlay);
			// Touching the overlay slides the list down; returning false leaves the touch
			// unconsumed, so the map can still respond to it.
			overlay.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					bringDownLocationItemsgroups();
					return false;
				}
			});

			btnUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					bringUpLocationItemsgroups();
				}
			});


			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// Only location markers are in markerMap, so tapping a home marker's info
					// window does nothing.
					VHMapLocation ml = markerMap.get(marker);


					if(ml != null){
						showPopover(marker);
					}
				}
			});


			// The loading overlay stays up until initMap or the failure callback hides it.
			showTransLoading("");
			try{
				// The request targets mNavItem.targetUri; on success the JSON is parsed into a new
				// VHMap and the icon download starts, and its completion calls initMap.
				VHService.getInstance().getMapsData(new Block() {
					
					@Override
					public void successBlock(Object data) {
						VHService.log("Recieved map Data: "+ data);
						vhMap = new VHMap();
						
						try {
							JSONObject json = new JSONObject(data.toString());
							
							vhMap.updateFromJSONObject(json);
							
							new DownloadMapsGroupImages().execute("");
							

						} catch (JSONException e) {
							// On malformed JSON only a log entry is written; the download never
							// starts, so initMap is not reached.
							VHService.logE(e);
						}
					}
					
					@Override
					public void failureBlock(Object data) {				
						// The loader is hidden and the screen is left through onBackPressed; no
						// popover can exist before the map is built, so the back press closes the
						// activity.
						hideLoading();				
						VHService.logE("Error in retrieving Map Data: " + data.toString(), null);
						onBackPressed();
					}
				},mNavItem.targetUri);
				
			}catch(Exception e ){
				
				VHService.logE(e);
				onBackPressed();
			}
			
		}
		catch(Exception e){
			VHService.logE(e);
		}
	}

	/**
	 * Downloads group thumbnails and home icons off the UI thread, then hands control to initMap
	 * in onPostExecute, which runs on the UI thread after both maps are filled.
	 */
	private class DownloadMapsGroupImages extends
	AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Draws bmp2, scaled to half of bmp1's size, over bmp1. For a 100x120 pin the icon becomes
		 * 50x60 and is drawn at x = (100-50)/3.8 ≈ 13.2 and y = (100-60)/3.5 ≈ 11.4; both offsets
		 * are computed from the pin's width.
		 */
		private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
			int width = bmp1.getWidth();
			int height = bmp1.getHeight();
			
			Bitmap bmp2Scaled = Bitmap.createScaledBitmap(bmp2, width/2, height/2, false);
			
			Bitmap bmOverlay = Bitmap.createBitmap(width, height, bmp1.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, new Matrix(), null);
			float centre = ((width - bmp2Scaled.getWidth())/3.8f);
			float topPadding = ( width - bmp2Scaled.getHeight())/3.5f;
			canvas.drawBitmap(bmp2Scaled, centre, topPadding, null);
			return bmOverlay;
		}

		@Override
		protected String doInBackground(String... params) {
			
			VHService.log("*************************************************************************** Download Starting.");
			
			// The same base pin bitmap is reused for every group.
			Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.poi);
			
			for(VHMapGroup mg : vhMap.mapGroups){
				
				// Each group is fetched on its own. Any exception for a group is logged and that
				// group keeps no entry, which initMap handles with the default pin.
				try(InputStream stream = new URL(mg.thumbnailUrl()).openStream()){
					Bitmap bitmap2 = BitmapFactory.decodeStream(stream);
					Bitmap newMarker = overlay(bmp1, bitmap2);
					bitmapHashMap.put(mg,newMarker);
				}
				catch(Exception e){
					VHService.logE(e);
				}
				

			}
			
			for(VHMapHome mh : vhMap.mapHomes){
				
				// Any exception here leaves that home without an icon, and initMap then adds no
				// marker for it.
				try(InputStream stream = new URL(mh.iconImageUrl()).openStream()){
					VHService.log("Home Icon URL: " + mh.iconImageUrl());
					Bitmap bitmap2 = BitmapFactory.decodeStream(stream);
					homeBitmapHashMap.put(mh,bitmap2);
				}
				catch(Exception e){
					VHService.logE(e);
				}
			}


			VHService.log("***************************************************************************Batch Download Finished.");
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so markers and views can be created here.
			initMap();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}



	@Override
	public void onBackPressed() {

		// An open popover is closed first; only a further back press leaves the screen.
		if(popOverLayout != null && popOverLayout.getVisibility() == View.VISIBLE){
			hidePopover();
		}
		else{
			super.onBackPressed();
		}
	}

	/**
	 * Installs the header button that toggles the group strip, labelled with the navigation item's
	 * name, and moves the strip up by its own height so it starts hidden.
	 */
	void customHeader(){
		View customHeader = LayoutInflater.from(this).inflate(R.layout.catalogue_actionbar_group_btn, null);

		RelativeLayout btnshowGroups = (RelativeLayout)customHeader.findViewById(R.id.catalogue_btn_show_group);
		btnshowGroups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideGroups();
			}
		});

		actionBarHelper.setCustomButton(customHeader);
		
		TextView headerTV = (TextView)customHeader.findViewById(R.id.catalogue_tv_show_group);
		headerTV.setText(mNavItem.getName());
		
		this.locationGroupsScroller.setTranslationY(-locationGroupsScroller.getHeight());
		isGroupsShown = false;
	}

	/**
	 * Hides every info window and shows only markers whose groupId matches the group's id,
	 * ignoring case, or all markers when the group is null. It then fits the camera to the result
	 * and rebuilds the list from the filtered set.
	 */
	protected void setupGoogleMapsWithGroup(VHMapGroup filterByGroup){
		
		final HashMap<Marker , VHMapLocation> filteredMarkerMap = new HashMap<Marker, VHMapLocation>();
		
		/// Make a filtered list of markers
		Iterator<Map.Entry<Marker, VHMapLocation>> itr = markerMap.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<Marker, VHMapLocation> entry = itr.next();
			Marker marker = entry.getKey();
			VHMapLocation location = entry.getValue();
			
			marker.hideInfoWindow();
			
			if(filterByGroup != null){
				if(location.groupId.equalsIgnoreCase(filterByGroup.id)){
					filteredMarkerMap.put(marker, location);
					marker.setVisible(true);
				}
				else{
					marker.setVisible(false);
				}
			}
			else{
				filteredMarkerMap.put(marker, location);
				marker.setVisible(true);
			}
		}
		
		// The camera fits all filtered locations with 100 px padding over 1000 ms. A group with no
		// locations gives the builder no points, so the camera stays where it is.
		LatLngBounds.Builder bc = new LatLngBounds.Builder();

		itr = filteredMarkerMap.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<Marker, VHMapLocation> entry = itr.next();
			VHMapLocation location = entry.getValue();
			bc.include(location.coordinate);
		}
			
	    

		
		// LatLngBounds.Builder.build throws when no point was included, so an empty set uses a
		// zero scroll instead.
		CameraUpdate cu = filteredMarkerMap.isEmpty() ? CameraUpdateFactory.scrollBy(0, 0) : CameraUpdateFactory.newLatLngBounds(bc.build(), 100);
		googleMap.animateCamera(cu, 1000, new GoogleMap.CancelableCallback() {
			
			@Override
			public void onFinish() {
				// The list is rebuilt when the camera animation finishes or is cancelled.
				setupLocationItems(filteredMarkerMap);
				// With no filter the header shows the show-all text, but only when groups exist;
				// otherwise it keeps its earlier text.
				if(filterByGroup == null){
					
					if(vhMap.mapGroups.size() > 0){
						tableHeaderTextView.setText(VHLanguageService.getInstance().stringForKey("INTERACTIVE_MAP_SHOW_ALL_SHORT"));
					}
					
				}
				else{
					tableHeaderTextView.setText(filterByGroup.getName());
				}
				
				// isItemListUp is cleared to match the off-screen position set in initMap, so
				// bringUpLocationItemsgroups gets past its guard and animates.
				if (isFirst) {
					isFirst = false;
					isItemListUp = false;
					Handler handler = new Handler();
					// After 2000 ms the 100 ms fade-out in setupLocationItems has normally ended
					// and the rows exist, so the row for the requested product can be found by its
					// location id and opened as if tapped.
					handler.postDelayed(new Runnable () {

						@Override
						public void run() {
							if(scrollHolder!=null){
								bringUpLocationItemsgroups();
								if(mNavItem.productIdentifier!= null){
									for(int i=0;i<bottomLinearLayout.getChildCount();i++){
										View childAt = bottomLinearLayout.getChildAt(i);
										if (childAt instanceof MapItemView) {
											MapItemView mapItem = (MapItemView) childAt;
											if (mapItem.mLocation.id.equals(mNavItem.productIdentifier)) {
												mapItem.handleClickEvent();
												break;
											}
										}
									}
								}
							}
						}					
					},2000);

				}
				
				
			}
			
			// A touch on the map stops the camera; the list is built all the same.
			@Override
			public void onCancel() {
				onFinish();
			}
		});
	}

	/**
	 * Fades the list out over 100 ms, replaces every row with one MapItemView per entry, then
	 * fades it back in. Rows follow HashMap iteration order, which is unspecified and need not
	 * match the order of the data.
	 */
	protected void setupLocationItems(final HashMap<Marker , VHMapLocation> markerLocationHashMap){


		Animation a  = VHAnimationHelper.fadeOut(100);
		locationItemsScroller.startAnimation(a);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parms.setMargins(24, 24, 24, 0);
				// Clearing first means the list holds only this pass's entries.
				bottomLinearLayout.removeAllViews();

				for(Map.Entry<Marker, VHMapLocation> entry : markerLocationHashMap.entrySet()) {
					Marker marker = entry.getKey();
					VHMapLocation location = entry.getValue();
					
					MapItemView item = new MapItemView(MapsPhoneActivity.this,marker,location);
					
					// Every row shares the same id; rows are told apart through mLocation, as in
					// the product lookup after the first camera move.
					item.setId(R.id.map_item);
					bottomLinearLayout.addView(item,parms);

					
				}
				
				
				Animation a  = VHAnimationHelper.fadeIn(300,10);
				locationItemsScroller.startAnimation(a);
				
			}
		});

		

	}


	/**
	 * Slides the list holder back to translationY 0 and hides the up button; does nothing if the
	 * list is already up.
	 */
	void bringUpLocationItemsgroups(){
		if(isItemListUp == false){
			isItemListUp = true;

			ObjectAnimator anim = ObjectAnimator.ofFloat(scrollHolder,
					"translationY",  0 ) ;
			anim.start();
			btnUp.setVisibility(View.INVISIBLE);
		}

	}
	/**
	 * Slides the holder down by the scroller's height and shows the up button so the list can be
	 * raised again; does nothing if it is already down.
	 */
	void bringDownLocationItemsgroups(){
		if(isItemListUp == true){
			isItemListUp = false;

			ObjectAnimator anim = ObjectAnimator.ofFloat(scrollHolder,
			"translationY",  locationItemsScroller.getHeight() ) ;
			anim.start();

			btnUp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds a leading show-all chip with a null group, which its constructor marks as selected,
	 * then one chip per group. The chip matching the navigation item's groupIdentifier is clicked
	 * in code, which filters the map and moves the selection to it. Each call appends chips;
	 * initMap is its caller.
	 */
	protected void setupLocationGroups(){

		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parms.setMargins(10, 30, 0, 0);
		
		MapGroupItemView item = new MapGroupItemView(getApplicationContext(),null);
		// The show-all chip starts with the dark selected background, in line with it being the
		// first selection.
		item.bgImageView.setBackgroundResource(R.color.black_transparent_50p);
		topLinearLayout.addView(item,parms);	
		
		for(VHMapGroup mg : vhMap.mapGroups){
			MapGroupItemView item2 = new MapGroupItemView(getApplicationContext(),mg);
			topLinearLayout.addView(item2,parms);
			
			if (mg.id.equals(mNavItem.groupIdentifier)) {
				item2.handleGroupItemClickEvent();
			}
		}
	}

	
	/**
	 * Toggles the group strip between hidden above (translation of minus its height) and 0;
	 * opening it also slides the location list down.
	 */
	private void showHideGroups(){
		if(isGroupsShown){
			isGroupsShown = false;

			ObjectAnimator anim = ObjectAnimator.ofFloat(locationGroupsScroller,
					"translationY",  -locationGroupsScroller.getHeight() ) ;
			anim.start();
		}
		else{
			isGroupsShown = true;

			ObjectAnimator anim = ObjectAnimator.ofFloat(locationGroupsScroller,
					"translationY",  0) ;
			anim.start();

			bringDownLocationItemsgroups();
		}
	}

	/**
	 * List row for one location, tied to its marker so that a tap can focus the map and open that
	 * marker's info window.
	 */
	private class MapItemView extends RelativeLayout{

		Marker mMarker;
		public VHMapLocation mLocation;
		ImageView recommendedImageView;
		ImageView bgImageView;

		public MapItemView(Context context,Marker marker,VHMapLocation location) {
			super(context);
			mMarker = marker;
			mLocation = location;


			LayoutInflater lf = LayoutInflater.from(context);
			RelativeLayout item = (RelativeLayout)lf.inflate(R.layout.map_item,null);
			addView(item);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			item.setLayoutParams(rlp);

			recommendedImageView = (ImageView)item.findViewById(R.id.im_recommended);
			bgImageView = (ImageView)item.findViewById(R.id.bg_imageview);
			if(mLocation.recommended){
				recommendedImageView.setVisibility(View.VISIBLE);
			}
			else{
				recommendedImageView.setVisibility(View.GONE);
			}

			TextView txtTitle = (TextView)item.findViewById(R.id.txt_title);
			txtTitle.setText(mLocation.getName());

			TextView txtDesc = (TextView)item.findViewById(R.id.txt_desc);
			txtDesc.setText(mLocation.getShortDescription());
			// The long description is used instead when the short one is null or empty.
			if(mLocation.getShortDescription() == null){
				txtDesc.setText(mLocation.getLongDescription());
			}
			else if(mLocation.getShortDescription().length() < 1){
				txtDesc.setText(mLocation.getLongDescription());
			}
			

			// Gravity comes from the language service, so both text views follow the alignment set
			// for the current language.
			int gravAlignmenr = VHLanguageService.getInstance().getGravityAlignment();
			
			txtTitle.setGravity(gravAlignmenr);
			txtDesc.setGravity(gravAlignmenr);
			
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					handleClickEvent();
				}
			});
		}

		/**
		 * Zooms to the location at ZOOM_LVL, then shifts the view centre 30 px over 250 ms. A
		 * first tap shows the marker's info window, and a tap while it is shown opens the popover.
		 * The row is then highlighted and scrolled toward the middle of the list.
		 */
		public void handleClickEvent(){
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation.coordinate, ZOOM_LVL),new GoogleMap.CancelableCallback() {
				
				@Override
				public void onFinish() {
					googleMap.animateCamera(CameraUpdateFactory.scrollBy(0, 30), 250,null);
					
				}
				
				@Override
				public void onCancel() {
					
				}
			});

			if(mMarker.isInfoWindowShown()){
				showPopover(mMarker);
			}
			else{
				mMarker.showInfoWindow();
			}

			if(selectedMapItemView != null){
				selectedMapItemView.setSelected(false);
			}
			setSelected(true);
			int scroll = 0;
			// Centres the row: with top 600, scroller height 400 and row height 100, scroll = 600
			// - 150 = 450. ScrollView clamps the negative values that early rows give to 0.
			scroll =  getTop() - (locationItemsScroller.getHeight() - getHeight())/2;
			locationItemsScroller.smoothScrollTo(0, scroll);
		}

		/**
		 * Records this row as selected when true, swaps in the gray or black rounded background
		 * and fades it in; deselecting does not clear selectedMapItemView.
		 */
		@Override
		public void setSelected(boolean selected) {

			if(selected){	
				selectedMapItemView = this;
				bgImageView.setBackgroundResource(R.drawable.shape_bg_with_bottom_corners_4_gray);
			}
			else{
				bgImageView.setBackgroundResource(R.drawable.shape_bg_with_bottom_corners_4_black);
			}
			
			Animation fadeInAnimation = VHAnimationHelper.fadeIn(500);
			bgImageView.startAnimation(fadeInAnimation);
		}

	}

	
	/**
	 * Filter chip for one group, or for all locations when the group is null.
	 */
	private class MapGroupItemView extends RelativeLayout{

		RelativeLayout rootLayout;
		ImageView bgImageView;
		public TextView titleTextView;
		VHMapGroup mGroup;

		public MapGroupItemView(Context context,VHMapGroup group) {
			super(context);

			LayoutInflater lf = LayoutInflater.from(context);
			rootLayout = (RelativeLayout)lf.inflate(R.layout.map_group_item,null);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(rlp);

			bgImageView = (ImageView) rootLayout.findViewById(R.id.bg_imageview);
			// The theme's accent background marks an unselected chip; setSelected restores it on
			// deselection.
			bgImageView.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getPrimaryAccentBackground());
			
			titleTextView = (TextView) rootLayout.findViewById(R.id.txt_group_name);
			titleTextView.setTypeface(VHFontManager.aileronLight);
			ImageView im = (ImageView) rootLayout.findViewById(R.id.im_group_icon);
			if(group != null){
				titleTextView.setText(group.getName());
				
				AQuery iconQuery = new AQuery(im);
				
				
				ImageOptions o = new ImageOptions();
				o.targetWidth = im.getWidth();
				iconQuery.id(im).image(group.thumbnailUrl(), o);
			}
			else{

				titleTextView.setText(VHLanguageService.getInstance().stringForKey("INTERACTIVE_MAP_SHOW_ALL_SHORT"));
				im.setBackgroundResource(R.drawable.hotel_map_show_all);
			}
			addView(rootLayout);

			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					handleGroupItemClickEvent();
				}
			});

			// The show-all chip registers itself as the first selection, so clicking it before
			// another chip is chosen does nothing.
			if(group == null){
				selectedMapGroupItemView = this;
			}

			mGroup = group;
		}

		/**
		 * Ignores a click on the chip that is already selected; otherwise filters the map by this
		 * chip's group and moves the highlight here.
		 */
		public void handleGroupItemClickEvent(){

			if(selectedMapGroupItemView != this){
				setupGoogleMapsWithGroup(mGroup);
				if(selectedMapGroupItemView != null){
					selectedMapGroupItemView.setSelected(false);
				}
				setSelected(true);
			}
		}

		/**
		 * Selected chips get a dark background and, for real groups, the group colour as icon
		 * tint; unselected chips go back to the theme background with a white tint.
		 */
		@Override
		public void setSelected(boolean selected) {


			if(selected){
				selectedMapGroupItemView = this;	
				bgImageView.setBackgroundResource(R.color.black_transparent_50p);

				if(mGroup != null){
					ImageView im = (ImageView) rootLayout.findViewById(R.id.im_group_icon);
					im.setColorFilter(mGroup.groupColor);		
				}
			}
			else{
				bgImageView.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getPrimaryAccentBackground());

				if(mGroup != null){
					ImageView im = (ImageView) rootLayout.findViewById(R.id.im_group_icon);
					im.setColorFilter(Color.WHITE);	
				}
			}

			Animation fadeInAnimation = VHAnimationHelper.fadeIn(200);
			bgImageView.startAnimation(fadeInAnimation);
		}
	}
	
	/**
	 * Opens the detail overlay for a location marker. The overlay is inflated and added over the
	 * content once, with its views cached in a PopOverHolder kept as its tag, and later calls
	 * reuse it. Callers pass only markers found in markerMap, since the location lookup is used
	 * without a null check.
	 */
	public void showPopover(Marker marker){
		PopOverHolder popOverHolder;
		if(popOverLayout == null){
			LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popOverLayout = (RelativeLayout) mInflater.inflate(R.layout.map_popover,null);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			addContentView(popOverLayout, rlp);

			popOverHolder = new PopOverHolder();
			popOverHolder.layerTop = (RelativeLayout) popOverLayout.findViewById(R.id.layer_top);
			popOverHolder.topImage = (ImageView) popOverLayout.findViewById(R.id.top_image);
			popOverHolder.titleTextView = (TextView) popOverLayout.findViewById(R.id.txt_title);
			popOverHolder.subTitleTextView = (TextView) popOverLayout.findViewById(R.id.txt_subtitle);
			popOverHolder.shortTextView = (TextView) popOverLayout.findViewById(R.id.txt_short);
			popOverHolder.longTextView = (TextView) popOverLayout.findViewById(R.id.txt_long);
			popOverHolder.iconImageView = (ImageView) popOverLayout.findViewById(R.id.icon_group);


			popOverHolder.titleTextView.setTypeface(VHFontManager.aileronLight);
			popOverHolder.subTitleTextView.setTypeface(VHFontManager.aileronLight);
			popOverHolder.shortTextView.setTypeface(VHFontManager.aileronLight);
			popOverHolder.longTextView.setTypeface(VHFontManager.aileronLight);

			popOverLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					hidePopover();

				}
			});

			popOverLayout.setTag(popOverHolder);
		}
		else{
			popOverHolder = (PopOverHolder) popOverLayout.getTag();
		}
		
		// The actions container lies inside the popover and is shown only when
		// MapDirectionsActivity.initProductActionsHolder returns true for this location.
		View v = findViewById(R.id.actionsContainer);
		if(MapDirectionsActivity.initProductActionsHolder(markerMap.get(marker),this,popOverLayout)){
			v.setVisibility(View.VISIBLE);
		}else{
			v.setVisibility(View.GONE);
		}
		
		popOverLayout.setVisibility(View.VISIBLE);

		Animation a = VHAnimationHelper.fadeIn(400);
		popOverLayout.startAnimation(a);	

		// The marker's info window is closed because the popover takes its place.
		marker.hideInfoWindow();

		VHMapLocation ml  = markerMap.get(marker);
		popOverHolder.titleTextView.setText(ml.getName());
		popOverHolder.subTitleTextView.setText(ml.group.getName());
		popOverHolder.shortTextView.setText(ml.getShortDescription());
		popOverHolder.longTextView.setText(ml.getLongDescription());

		int gravAlignmenr = VHLanguageService.getInstance().getGravityAlignment();
		popOverHolder.titleTextView.setGravity(gravAlignmenr);
		popOverHolder.subTitleTextView.setGravity(gravAlignmenr);
		popOverHolder.shortTextView.setGravity(gravAlignmenr);
		popOverHolder.longTextView.setGravity(gravAlignmenr);


		popOverHolder.layerTop.setBackgroundResource(R.drawable.shape_bg_with_rounded_top);
		// The rounded-top background must resolve to a GradientDrawable so it can be tinted with
		// the group colour.
		GradientDrawable backGroundDrawable = (GradientDrawable)  popOverHolder.layerTop.getBackground().getCurrent();
		backGroundDrawable.setColor(ml.group.groupColor);

		if(ml.contentImageUrl() != null && ml.contentImageUrl().length() > 0){
			popOverHolder.topImage.setAlpha(1f);
			ImageOptions o = new ImageOptions();
			o.animation = AQuery.FADE_IN;
			o.round = 10;

			o.targetWidth = popOverHolder.topImage.getWidth();
			aQuery.id(popOverHolder.topImage).image(ml.contentImageUrl(), o);
		}
		else{
			// Alpha 0 hides the image but keeps its space in the layout.
			popOverHolder.topImage.setAlpha(0f);
		}

		if(ml.group.thumbnailUrl() != null){

			AQuery popOverQuery = new AQuery(popOverHolder.iconImageView);
			ImageOptions o = new ImageOptions();
			o.targetWidth = popOverHolder.iconImageView.getWidth();
			popOverQuery.id(popOverHolder.iconImageView).image(ml.group.thumbnailUrl());
		}



		// The alpha animator runs alongside the 400 ms view animation started above.
		popOverLayout.setAlpha(0);
		ObjectAnimator.ofFloat(popOverLayout, "alpha", 1).start();

	}

	/**
	 * Hides the popover at once and plays a 200 ms fade-out; popOverLayout must already exist, and
	 * both callers only run when it does.
	 */
	public void hidePopover(){

		popOverLayout.setVisibility(View.INVISIBLE);
		
		Animation a = VHAnimationHelper.fadeOut(200);
		popOverLayout.startAnimation(a);

	}

	/**
	 * Caches the popover's views so later calls skip the lookups.
	 */
	private class PopOverHolder{
		RelativeLayout layerTop;
		ImageView topImage;
		TextView titleTextView;
		TextView subTitleTextView;
		TextView shortTextView;
		TextView longTextView;
		ImageView iconImageView;
	}

	/**
	 * Builds the info window from the map_info layout, with the marker's title and snippet in the
	 * app font. Since getInfoWindow always returns a view, the Maps API does not fall back to
	 * getInfoContents.
	 */
	class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {

			TextView tv = new TextView(getParent());
			tv.setText("Hello world");
			return tv;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout rLayout = (FrameLayout) mInflater.inflate(R.layout.map_info,null);

			TextView textView;
			textView = (TextView) rLayout.findViewById(R.id.txt_title);
			textView.setTypeface(VHFontManager.aileronLight);
			textView.setText(marker.getTitle());

			textView = (TextView) rLayout.findViewById(R.id.txt_subtitle);
			textView.setTypeface(VHFontManager.aileronLight);
			textView.setText(marker.getSnippet());

			return rLayout;
		}

	}

}
