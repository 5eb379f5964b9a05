/*
 * Holds the app's shared session state in one lazily created singleton and sends every backend
 * call through it. setupServiceWithMainActivity sets the AQuery limits and the API token.
 * updateHotelDefinition then loads the hotel definition from definitionURL. Most other request
 * methods take their endpoint from hotelDefinition, so that definition must be loaded before they
 * are called. Each request goes through a new VHNetworkService and reports back through a Block's
 * successBlock or failureBlock. Initialise, login and logout all finish by calling fetchUser,
 * which swaps currentUser, posts the new user on the user topic and clears the cache when the user
 * changes. Static helpers for screen metrics, unit conversion and logging sit alongside.
 */
package com.mitavex.vhservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHActivity;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhmodel.VHDirectionsData;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHHotelDefinition;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.workflow.VHOrder;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VHService {

	/**
	 * Filled by createAPIToken and sent as the X-Token header by setURLCache.
	 */
	public String apiToken;
	/**
	 * Null until updateHotelDefinition succeeds, and set back to null by
	 * setupServiceWithMainActivity. Most fetch methods read their URL from it without checking for
	 * null.
	 */
	public VHHotelDefinition hotelDefinition;
	public String hockeyAppIdentifier = null;
	
	public AQuery aQuery;
	public String selectedItemTitle ="";
	public long menuTimeOutInSeconds =0;
	
	/**
	 * Read by updateHotelDefinition as the address of the definition JSON, so it must be set
	 * before the first load.
	 */
	public String definitionURL="";
	
	/**
	 * Volatile so that a write on one thread is seen at once by readers on other threads.
	 */
	public volatile boolean isUpdating=false;
	public boolean isLoadingMenuFirstTime = true;
	
	/**
	 * Copied from hotelDefinition.rootUrl each time a definition parses successfully.
	 */
	public String rootUrlPath;
	
	/**
	 * These keys are matched against VHPage.pageKey by getPageWithKey.
	 */
	public static final String KEY_HOME_PAGE ="home_page";
	public static final String KEY_TERMS_PAGE ="terms_conditions_page";
	public static final String KEY_MY_BILL_PAGE ="my_bill";
	public static final String KEY_PARENTAL_LOCK_PAGE ="parental_lock";
	public static final String KEY_LANGUAGES_PAGE = "language_page";
	
	public Bitmap backgroundBitmap = null;
	public boolean newOrderPlaced = false;
	
	public VHNotification lastShownNotification =null;
	
	public boolean shouldShowSearchWindow = false;
	public VHActivity.ReturnToHomeTimer cDownTimer;
	
	public int numberOfUnreadMessages = 0;
	
	public boolean keywordScreen = false; 
	
	public boolean screenTimeOutOn = false;
	public long lastTouchedTime = 0;
	public boolean appInBackgroundMode = false;
	public boolean shouldRestartActivity=  false;
	
	public boolean sourceSelectorEnabled=true;
	
	/**
	 * Replaced only inside fetchUser and cleared by logout, because the setter is private.
	 */
	private VHUser currentUser=null;
	public Tracker googleTracker;
	
	/**
	 * Maps a URL to the expire value last given to setURLCache. clearCache empties it and reset
	 * discards it along with the instance.
	 */
	private HashMap<String, Number> cachedURLMap;
	
	private static final String TAG_MITAVEX_SERVICE = "TAG_MITAVEX_SERVICE";
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
	 */
	private static volatile VHService instance = null;
	
	/**
	 * Static guard that allows one fetchUser request at a time. It is set before the request
	 * starts and cleared in both callbacks.
	 */
	private static boolean userFetching=false;
	
	/**
	 * Binds AQuery to the application context rather than to an activity, so the instance can
	 * outlive any single screen.
	 */
	private VHService() {
		aQuery = new AQuery(VHApplication.getContext());
		cachedURLMap = new HashMap<String, Number>();
	}
	
	public static final boolean isTesting = false;
	/**
	 * These flags are read from boolean resources when the class initialises, so
	 * VHApplication.getContext() must already return a context the first time VHService is
	 * touched.
	 */
	public static final boolean logEnabled = VHApplication.getContext().getResources().getBoolean(R.bool.logEnabled);
	public static final boolean isLiteApplication = VHApplication.getContext().getResources().getBoolean(R.bool.isLiteApplication);
	public static String productionAppKey;
	public static String productionAppSecret;
	public static final boolean pushEnabled = VHApplication.getContext().getResources().getBoolean(R.bool.pushEnabled);
	public static int connectionAttempts =0;
	
	/**
	 * Looks up this app's own package and returns its label. If the lookup throws
	 * NameNotFoundException, it returns an empty string.
	 */
	public static String getApplicationName() {
		  PackageManager packageManager = VHApplication.getContext().getPackageManager();
		  ApplicationInfo applicationInfo = null;
		  try {
		    applicationInfo = packageManager.getApplicationInfo(VHApplication.getContext().getPackageName(), 0);
		  } catch (final PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		  }
		  return (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
		}
	
	/**
	 * The outer null check skips locking once the instance exists. The inner check stops two
	 * threads that both saw null from each creating an instance.
	 */
	public static VHService getInstance() {
		if (instance == null) {
			synchronized(VHService.class) {
				if (instance == null) {
					instance = new VHService();	
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reads the default display's metrics through the window manager and returns the width in
	 * pixels.
	 */
	public static  int getScreenWidthInPixels(Context context){
	     WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	     Display display = wm.getDefaultDisplay();
	     DisplayMetrics outMetrics = new DisplayMetrics ();
	     display.getMetrics(outMetrics);
	     return  outMetrics.widthPixels;
	 }
	
	/**
	 * Rebuilds a fixed map keyed by productName on every call and returns the entry for key, or
	 * null when the key is not one of the five names.
	 */
	public static VHDirectionsData getDirectionsData(String key){
		HashMap<String, VHDirectionsData> map = new HashMap<String, VHDirectionsData>();
		
		VHDirectionsData d = null;
		
		d = new VHDirectionsData("The Getty Center", "34.077094", "-118.474006", "5550100000","http://www.getty.edu");
		map.put(d.productName,d);
		
		d = new VHDirectionsData("Nethercutt Museum", "34.306535", "-118.463510", "5550100000","http://www.nethercuttcollection.org/");
		map.put(d.productName, d);
		
		d = new VHDirectionsData("Griffith Observatory", "34.118221", "-118.300426", "5550100000","http://www.griffithobservatory.org/");
		map.put(d.productName,d);
		
		d = new VHDirectionsData("Walt Disney Concert Hall", "34.055407", "-118.249952", "5550100000","http://www.laphil.com/");
		map.put(d.productName,d);
		

		d = new VHDirectionsData("California Science Centre", "34.015851", "-118.286375", "5550100000","http://www.californiasciencecenter.org");
		map.put(d.productName,d);
		
		return map.get(key);
		
	}
	
	/**
	 * Same lookup as getScreenWidthInPixels, but returns the height in pixels.
	 */
	public static  int getScreenHeightInPixels(Context context){
	     WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	     Display display = wm.getDefaultDisplay();
	     DisplayMetrics outMetrics = new DisplayMetrics ();
	     display.getMetrics(outMetrics);
	     return  outMetrics.heightPixels;
	 }
	
	/**
	 * Returns the logical density scale, for example 2.0 on a 320 dpi screen.
	 */
	public static  float getScreenDensity(Context context){
	     return context.getResources().getDisplayMetrics().density;
	 }
	
	public static Boolean isTablet(Context context) {
	    return context.getResources().getBoolean(R.bool.isTablet);
	}
	
	/**
	 * Checks the isTablet600 resource only when isTablet is true, so a phone always gets false.
	 */
	public static Boolean isTablet600(Context context) {
		Boolean result=false;
		if(isTablet(context)) {
			result = context.getResources().getBoolean(R.bool.isTablet600);
		}
	    return result;
	}
	
	/**
	 * Resolves a drawable name to its resource id in the app's package. Android's getIdentifier
	 * returns 0 when no drawable has that name.
	 */
	public static int getLocalDrawable(Context context, String name) {
		return context.getApplicationContext().getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	/**
	 * Scales by densityDpi / 160. For example, 10 dp at 320 dpi gives 10 * 2 = 20 px, and at 160
	 * dpi the value is unchanged.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	/**
	 * Inverse of convertDpToPixel. For example, 30 px at 480 dpi gives 30 / 3 = 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Long messages are split into 4000-character pieces by recursion. A 9000-character string is
	 * logged as 4000, then 4000, then 1000 characters.
	 */
	public static void log(String str) {
		if(logEnabled) {
			if(str.length() > 4000) {
			    android.util.Log.i("TAG", str.substring(0, 4000));
			    log(str.substring(4000));
			} else {
				android.util.Log.i("TAG", str);
			}
			
		}
	}
	
	/**
	 * Prints the whole stack trace into an in-memory buffer and logs it as one error entry, only
	 * when logEnabled.
	 */
	public static void logE(Exception ex) {
		if(logEnabled) {
			ByteArrayOutputStream baPutOut = new ByteArrayOutputStream();
			PrintStream psPutOut = new PrintStream(baPutOut);
			ex.printStackTrace(psPutOut);
			psPutOut.flush();
			Log.e("TAG_ERROR",new String(baPutOut.toByteArray()));
		}
	}
	
	/**
	 * The trace is appended only when exObject is non-null, and it is cast to Exception first. Any
	 * exception thrown while formatting, including from that cast, is swallowed, so logging never
	 * throws to the caller.
	 */
	public static void logE(String string, Object exObject) {
		try {
			if(logEnabled) {
				if(exObject!=null) {
					Exception ex = (Exception) exObject;
					ByteArrayOutputStream baPutOut = new ByteArrayOutputStream();
					PrintStream psPutOut = new PrintStream(baPutOut);
					ex.printStackTrace(psPutOut);
					psPutOut.flush();
					Log.e("TAG_ERROR","" + string + " " + new String(baPutOut.toByteArray()));
				} else {
					Log.e("TAG_ERROR",""  + string);
				}
		
			}
		} catch(Exception e){
			
		}
		
	}
	
	/**
	 * Drops the singleton, so the next getInstance builds a fresh object with an empty URL map and
	 * default field values.
	 */
	public static void reset() {
		instance = null;
	}
	
	/**
	 * Records the expiry, then fires a byte[] GET with file caching and that expiry and with no
	 * callback target. The response only fills AQuery's cache for later requests to the same URL.
	 */
	public void setURLCache(String urlString, long expire) {
		cachedURLMap.put(urlString, expire);
		AjaxCallback<byte[]> cb = new AjaxCallback<byte[]>();
        cb.type(byte[].class).weakHandler(null, null).fileCache(true).expire(expire);
        cb.url(urlString);
        cb.header("X-Token", getInstance().apiToken);
        aQuery.ajax(cb);
	}
	
	/**
	 * Returns -1 for a URL never passed to setURLCache, or not passed again since clearCache.
	 */
	public long getExpiryTime(String urlString) {
		Number expiryTimeNumber = cachedURLMap.get(urlString);
		if(expiryTimeNumber == null) {
			return -1;
		} else {
			return expiryTimeNumber.longValue();
		}
	}
	
	/**
	 * Starts AQuery's asynchronous cache cleanup and forgets every recorded expiry.
	 */
	public void clearCache() {
		AQUtility.cleanCacheAsync(VHApplication.getContext());
		cachedURLMap.clear();
		cachedURLMap = new HashMap<String, Number>();
		log("clearCache() called!");
	}
	
	/**
	 * Nulls hotelDefinition so the next fetchNavigationItems reloads it. Sets global AQuery
	 * limits: 8 concurrent network requests, 20 cached icons, a bitmap cache limit of 1, and pixel
	 * limits of 160000 and 1000000. Then creates the API token.
	 */
	public void setupServiceWithMainActivity(VHActivity activity) {
		hotelDefinition =null;
		// setup Connection/Cache/Pixel limits etc.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(1);
		BitmapAjaxCallback.setPixelLimit(160000);
		BitmapAjaxCallback.setMaxPixelLimit(1000000);
		
		createAPIToken();
		
		log("setupServiceWithMainActivity");
	}
	
	/**
	 * The token comes from a new VHSecurityService each time.
	 */
	public void createAPIToken() {
		VHSecurityService securityService = new VHSecurityService();
		apiToken = securityService.apiToken();
	}
	
	public void updateHotelDefinition(final Block block, Boolean forceUpdate) {
		
		log("VHService::updateHotelDefinition(...)");
		
		VHNetworkService networkService = new VHNetworkService();
		// Fetches the definition JSON. On success the response string is parsed into a new
		// VHHotelDefinition, whose own callback decides whether the caller sees success or
		// failure.
		networkService.getJSONFromURL(new Block() {
			
			@Override
			public void successBlock(Object data) {
				log("json="+data.toString());
				// The new, still empty definition is assigned before parsing starts. If parsing
				// fails, hotelDefinition keeps this object rather than the earlier one.
				hotelDefinition = new VHHotelDefinition();
				try {
					final JSONObject jsonObject = new JSONObject(data.toString());
					hotelDefinition.updateWithJSONObject(jsonObject, new Block() {
						
						@Override
						public void successBlock(Object data) {
							getInstance().rootUrlPath = hotelDefinition.rootUrl.toString();

							try {
								// The analytics tracker is replaced only when the definition
								// carries a trackerId. An IllegalArgumentException from the lookup
								// is logged and does not fail the update.
								if(hotelDefinition.trackerId!=null) {
									googleTracker = VHApplication.getAnalyticsTracker(hotelDefinition.trackerId);
									VHService.log("GOOGLE TRACKER CHANGE TO HERE: " +hotelDefinition.trackerId);
								}
							} catch(IllegalArgumentException e) {
								logE("Getting google tracker failed", e);
							}
							
							// The caller receives the raw definition JSONObject. The parsed model
							// is available through hotelDefinition.
							block.successBlock(jsonObject);
						}
						
						@Override
						public void failureBlock(Object data) {
							block.failureBlock(data);
						}
					});
				} catch (JSONException e) {
					block.failureBlock(e);
				} catch(Exception e) {
					block.failureBlock(e);
				}
				
			}
			@Override
			public void failureBlock(Object data) {
				Log.e(TAG_MITAVEX_SERVICE,"-------------------Error: "+ data.toString());
				VHService.logE("-------------------Error: ",data.toString());
				// Network failures reach the caller as a string, whereas parse failures reach it
				// as the exception object.
				block.failureBlock(data.toString());
			}
		},getInstance().definitionURL);
	}
	
	/**
	 * Convenience overload that passes forceUpdate as false.
	 */
	public void updateHotelDefinition(Block block) {
		updateHotelDefinition(block,false);
	}
		
	/**
	 * Needs a loaded hotelDefinition for syncUrl. The caller's block is handed straight to
	 * updateWithRootObject, and only JSON or parse exceptions are reported here.
	 */
	public void updateRootObject(final Block block) {
		log("updating root object");
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(new Block() {
			
			@Override
			public void successBlock(Object data) {
				String jsonString = data.toString();
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					hotelDefinition.updateWithRootObject(jsonObject,block);
				} catch (Exception e) {
					Log.e(TAG_MITAVEX_SERVICE,"-------------------Error: "+ e + jsonString);
					VHService.logE("Error in UpdateRootObject: ",e);
					VHService.logE("-------------------Error: " + jsonString,e);
					block.failureBlock(e);
				}
				log("finished updating root object");
			}
			
			@Override
			public void failureBlock(Object data) {
				Log.e(TAG_MITAVEX_SERVICE,"-------------------Error: "+ data);
				VHService.logE("-------------------Error: ",data);
				block.failureBlock(data);
				log("finished updating root object");
			}
		}, getInstance().hotelDefinition.syncUrl.toString());
		
	}
	
	/**
	 * Pass-through GET, with the response delivered unchanged to block.
	 */
	public void fetchHotelSelection(String urlString, final Block block) {
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(block, urlString);
	}
	
	/**
	 * Reads themeUrl, so a loaded definition is required.
	 */
	public void fetchCurrentTheme(final Block block) {
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(block, hotelDefinition.themeUrl.toString());
	}
	
	/**
	 * Linear scan of the pages, where the first page whose key matches wins. Returns null when
	 * nothing matches or no definition is loaded.
	 */
	public VHPage getPageWithKey(String key) {
		if(hotelDefinition!=null) {
			VHPage page;
			for(int i=0; i<hotelDefinition.pages.size();i++ ) {
				page = hotelDefinition.pages.get(i);
				if(page.pageKey.equals(key)) {
					return page;
				}
			}
		}
		return null;
	}
	
	/**
	 * With a loaded definition, it downloads navigationsUrl and stores the items on
	 * hotelDefinition. Without one, it loads the definition with forceUpdate true and then calls
	 * itself, which now takes the first branch. A failed load is passed to block as a string.
	 */
	public void fetchNavigationItems(final Block block) {
		
		log("VHService::fetchNavigationItems(...)");
		
		if(hotelDefinition != null) {
			
			log("VHService::fetchNavigationItems(...)::hotelDefinition_is_NOT_null");

			VHNetworkService networkService = new VHNetworkService();
			networkService.getJSONFromURL(new Block() {
					
					@Override
					public void successBlock(Object data) {
						try {
							getInstance().hotelDefinition.updateNavItems(data);
							// The success payload is only a status string. Callers read the
							// updated items from hotelDefinition.
							block.successBlock("Hotel Definition NavList Updated.");
						} catch (JSONException e) {
							VHService.logE(e);
							block.failureBlock(data.toString());
						}
					}
					@Override
					public void failureBlock(Object data) {
						Log.e(TAG_MITAVEX_SERVICE,"-------------------Error: "+ data.toString());
						VHService.logE("-------------------Error: ",data);
						block.failureBlock(data.toString());
					}
				},hotelDefinition.navigationsUrl.toString());
		} else {
			
			log("VHService::fetchNavigationItems(...)::hotelDefinition_is_null");

			updateHotelDefinition(new Block() {
				
				@Override
				public void successBlock(Object data) {
					fetchNavigationItems(block);
				}
				
				@Override
				public void failureBlock(Object data) {
					Log.e(TAG_MITAVEX_SERVICE,"-------------------Error: "+ data.toString());
					VHService.logE("-------------------Error: ",data);
					block.failureBlock(data.toString());
				}
			},true);
		}
	}
	
	/**
	 * The item's targetUri is used directly as the request URL.
	 */
	public void fetchContentForNavigationItem(VHGenericNavigableItem navItem, Block block) {
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(block, navItem.targetUri); 
	}
	
	/**
	 * Exceptions raised while building the request, such as a missing definition, are logged here.
	 */
	public void fetchNews(Block block) {
		try {
			VHNetworkService networkService = new VHNetworkService();
			networkService.getJSONFromURL(block, getInstance().hotelDefinition.newsUrl.toString());
		} catch (Exception e) {
			logE(e);		
		}
	}
	
	/**
	 * POSTs the order's JSON to orderUrl and hands the result straight to block.
	 */
	public void placeOrder(VHOrder order, Block block) {
		VHNetworkService networkService = new VHNetworkService();
		String url = getInstance().hotelDefinition.orderUrl.toString();
		networkService.postWithJSON(url, order.orderJsonObject, block);
	}
	
	/**
	 * Sends a PUT to initialiseUrl and discards its response. On success it chains into fetchUser,
	 * so block receives a VHUser or fetchUser's failure.
	 */
	public void sendInitialize(final Block block) {
		
		try {
			VHNetworkService networkService = new VHNetworkService();
			String url = getInstance().hotelDefinition.initialiseUrl.toString();
			networkService.postWithPutMethod(url, new Block() {
				
				@Override
				public void successBlock(Object data) {
					fetchUser(block);
				}
				
				@Override
				public void failureBlock(Object data) {
					block.failureBlock(data);
				}
			});
		} catch (Exception e) {
			logE(e);
			block.failureBlock(e);
		}
		
	}
	
	/**
	 * POSTs a JSON body with LastName and Code to loginUrl, then fetches the user. The caller's
	 * block gets that user, not the login response.
	 */
	public void loginWithLastName(final String lastName, String code, final Block block) {
		try {
			VHNetworkService networkService = new VHNetworkService();
			JSONObject object = new JSONObject();
			object.put("LastName", lastName);
			object.put("Code", code);
			String url = getInstance().hotelDefinition.loginUrl.toString();
			networkService.postWithJSON(url,object, new Block() {
				
				@Override
				public void successBlock(Object data) {
					fetchUser(block);
				}
				
				@Override
				public void failureBlock(Object data) {
					block.failureBlock(data);
				}
			});
		} catch (Exception e) {
			logE(e);
			block.failureBlock(e);
		}
		
	}
	
	/**
	 * POSTs an empty JSON object to logoutUrl. On success currentUser is cleared before fetchUser,
	 * so the fetched user takes the null branch there: it is posted on the user topic and the
	 * cache is kept.
	 */
	public void logout(final Block block) {
		
		try {
			VHNetworkService networkService = new VHNetworkService();
			JSONObject object = new JSONObject();
			String url = getInstance().hotelDefinition.logoutUrl.toString();
			networkService.postWithJSON(url,object, new Block() {
				
				@Override
				public void successBlock(Object data) {
					setCurrentUser(null);
					fetchUser(block);
				}
				
				@Override
				public void failureBlock(Object data) {
					block.failureBlock(data);
				}
			});
		} catch (Exception e) {
			logE(e);
			block.failureBlock(e);
		}
		
	}
	
	/**
	 * Registers the push identifier by posting APNSToken and Platform "Android" to apnsUrl. The
	 * outcome is only logged, with nothing returned to the caller.
	 */
	public void registerAPID(String apid) {
		try {
			VHNetworkService networkService = new VHNetworkService();
			JSONObject apnsdata = new JSONObject();
			apnsdata.put("APNSToken", apid);
			apnsdata.put("Platform", "Android");
			log("registerAPID(" + apid + ")");
			log("apnsUrl="+hotelDefinition.apnsUrl.toString());
			log(apnsdata.toString());
			networkService.postWithJSON(hotelDefinition.apnsUrl.toString(), apnsdata, new Block() {
				
				@Override
				public void successBlock(Object data) {
					log("UrbanAirship: APID registered with backend "+ data.toString());
				}
				
				@Override
				public void failureBlock(Object data) {
					logE("UrbanAirship: APID registration with backend FAILED " + data.toString(), data);
				}
			});
		} catch (Exception e) {
			logE(e);
		}
	}
	
	
	public VHUser getCurrentUser() {
		return currentUser;
	}
	
	private void setCurrentUser(VHUser user) {
		currentUser = user;
	}
	
	/**
	 * A second call while one is running fails at once with a message. Otherwise settingsUrl is
	 * fetched and compared with currentUser. If A is stored and B arrives, B is stored, announced
	 * and the cache cleared. If A arrives again, it is only logged. If nothing is stored, B is
	 * stored and announced. The block gets the fetched user in every case.
	 */
	public void fetchUser(final Block block) {
		log("Fetching User");
		if(userFetching) {
			block.failureBlock("fetchUser is already running.");
		}else{
			userFetching=true;
			VHNetworkService networkService = new VHNetworkService();
			networkService.getJSONFromURL(new Block() {
				
				@Override
				public void successBlock(Object data) {
					try {
						JSONObject jsonObject = new JSONObject(data.toString());
						log(data.toString());
						VHUser user = new VHUser();
						user.updateFromJSONObject(jsonObject);
						
						// isSameAs decides what counts as a user change. Only a change clears the
						// cache, so URL responses cached for the previous user are discarded.
						if(currentUser != null && !currentUser.isSameAs(user)) {
							log("FetchUser success. username=" + user.toString() + " old user:" + currentUser.toString());
							setCurrentUser(user);
							VHSubscriptionService.getInstance().postNotification(VHSubscriptionService.TOPIC.TOPIC_USER, user);
							VHService.getInstance().clearCache();
						} else if(currentUser == null) {
							log("FetchUser success. username=" + user.toString() + " old user is null!");
							setCurrentUser(user);
							VHSubscriptionService.getInstance().postNotification(VHSubscriptionService.TOPIC.TOPIC_USER, user);
						} else {
							log("No User change. NewUser: " + user.toString() + " OldUser:" + currentUser.toString());
						}
						
						block.successBlock(user);
					} catch (Exception e) {
						logE(e);
						block.failureBlock(e);
					}
					// The guard is released only after the caller's callback has run, so a
					// fetchUser started from inside that callback is rejected.
					userFetching=false;
				}
				
				@Override
				public void failureBlock(Object data) {
					userFetching=false;
					log("failure block called here");
					block.failureBlock(data);
				}
			},getInstance().hotelDefinition.settingsUrl.toString());
		}
	}
	
	
	/**
	 * Builds the GET from searchUrl plus the encoded keyword and the current language id. For
	 * example, "spa menu" with language id 2 gives ?keyword=spa%20menu&languageid=2.
	 */
	public void fetchSearchResultsForSearchTerm(String searchTerm, Block block) {
		String getRequestString = getInstance().hotelDefinition.searchUrl+"?keyword="+Uri.encode(searchTerm)+"&languageid="+ VHLanguageService.getInstance().getCurrentLanguage().id;
		log("getRequestString:"+getRequestString);
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(block, getRequestString);
	}
	
	
	
	/**
	 * GETs the bill from the URL the caller supplies.
	 */
	public void fetchViewMyBill(String urlString, Block block) {
		log("View My Bill URL:"+ urlString);
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(block, urlString);
	}
	
	
	/**
	 * Uses the targetUri of the first navigable item whose feature is weather. The block receives
	 * the raw response, while the first forecast is parsed and posted on the weather topic.
	 */
	public void fetchWeather(final Block block) {
		if(hotelDefinition != null && hotelDefinition.navigableItems != null) {
			String urlString = ""; 
			try {
				for(VHGenericNavigableItem item : hotelDefinition.navigableItems) {
					
					if(item == null) {
						return;
					}
					
					if(item.feature == VHNavigationItemFeature.VHNavigationItemFeatureWeather) {
						urlString = item.targetUri;
						break;
					}
				}
			} catch(Exception e) {
				logE(e);
				block.failureBlock(e);
				return;
			}
			
		log("Weather URL:"+ urlString);
		VHNetworkService networkService = new VHNetworkService();
		networkService.getJSONFromURL(new Block() {
			
			public void successBlock(Object data) {
				try {
					// strip characters outside printable ASCII before parsing
					String jsonString=data.toString().replaceAll("[^\\x20-\\x7e]", "");
					log("Weather Data: "+jsonString);
					// The character class also removes tabs, line breaks and every non-ASCII
					// letter, so "Café" in a forecast text becomes "Caf" before parsing.
					JSONObject forecastsObject = new JSONObject(jsonString);
					JSONArray forecastsArray = forecastsObject.optJSONArray("Forecasts");
					// A missing or empty Forecasts array posts no notification but still counts as
					// success.
					if(forecastsArray!=null && forecastsArray.length()>0) {
						VHForecast forecast = new VHForecast();
						forecast.updateFromJSONObject(forecastsArray.getJSONObject(0));
						VHSubscriptionService.getInstance().postNotification(VHSubscriptionService.TOPIC.TOPIC_WEATHER, forecast);
					}
				} catch (Exception e) {
					logE(e);
					block.failureBlock(e);
					return;
				}
				
				// Reached only when parsing did not throw. The unfiltered response is what the
				// caller gets.
				block.successBlock(data);
			};
			@Override
			public void failureBlock(Object data) {
				block.failureBlock(data);	
			}
		},urlString);
	} else {
		// Taken when there is no definition or it has no navigable items.
		block.failureBlock("Hotel Def in null!");
	}
	}
	
	/**
	 * Parsing runs off the main thread; the list, or the parse error, is delivered from
	 * onPostExecute. A missing "Notifications" array yields an empty list.
	 */
	public void fetchNotifications(final Block block) {
		
		log("VHService::fetchNotifications(...)");

		VHNetworkService networkService = new VHNetworkService();
		// Needs a loaded hotelDefinition for notificationsUrl. Network failures go straight to
		// block.
		networkService.getJSONFromURL(new Block() {
			
			@Override
			public void successBlock(final Object data) {
				log("there1");
				// Each response gets its own task, so the notifications list and error fields
				// belong to one request only. onPostExecute runs on the main thread, so block is
				// called there.
				new AsyncTask<Void, Void, Void>() {
					ArrayList<VHNotification> notifications;
					Exception error;
					protected void onPreExecute() {
						super.onPreExecute();
					};
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The list is created before parsing. If parsing throws part way, the
							// partly filled list is never delivered because error is set.
							notifications = new ArrayList<VHNotification>();
							JSONObject rootObject = new JSONObject(data.toString());
							JSONArray notificationsArray = rootObject.optJSONArray("Notifications");
							if(notificationsArray!=null){
								log("Total Messages: "+notificationsArray.length());
								for(int i=0; i<notificationsArray.length();i++) {
									VHNotification notification = new VHNotification();
									notification.updateFromJSONObject(notificationsArray.optJSONObject(i));
									notifications.add(notification);
								}
							}
						}catch (Exception e) {
							VHService.logE(e);
							error = e;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// An error takes precedence over any notifications parsed before it.
						if (error != null) block.failureBlock(error); else block.successBlock(notifications);
					};
				}.execute();
			}
			
			@Override
			public void failureBlock(Object data) {
				block.failureBlock(data);
			}
		}, getInstance().hotelDefinition.notificationsUrl.toString());
	}
	
	/**
	 * Sends a DELETE to the notification's own uri.
	 */
	public void cancelNotification(VHNotification notification, Block block) {
		log("Delete URL:"+ notification.uri);
		VHNetworkService networkService = new VHNetworkService();
		networkService.postWithDeleteMethod(notification.uri, block);
	}
	
	/**
	 * Sends a PUT to the same uri that cancelNotification deletes, and the result goes to block.
	 */
	public void markNotificationAsRead(VHNotification notification, Block block) {
		log("PUT URL:"+ notification.uri);
		VHNetworkService networkService = new VHNetworkService();
		networkService.postWithPutMethod(notification.uri, block);
	}
	
	/**
	 * The catch covers only exceptions raised while starting the request. Network outcomes arrive
	 * through block.
	 */
	public void getMapsData(final Block block, String urlString) {
		try {
			VHNetworkService networkService = new VHNetworkService();
			networkService.getJSONFromURL(block,urlString);
		} catch (Exception e) {
			block.failureBlock(e);
		}
	}
	
	/**
	 * Returns true if any network whose type name is WIFI or MOBILE, compared case-insensitively,
	 * is connected. For example, Wi-Fi down and mobile up gives true, while any other network type
	 * is ignored.
	 */
	public boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) VHApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	public void sendScreen(String viewName){
		if(googleTracker==null) {
			logE("GoogleAnalytics not set up, cant send view!", new NullPointerException("googleTracker == null"));
		}else{
			// The screen name is set on the tracker itself before the hit is built.
			googleTracker.setScreenName(viewName);
			googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
			// The &tid field of the tracker holds the tracking id it sends to.
			log("Sending view " + viewName + " with tracker = " + googleTracker.get("&tid") );
		}
	}

	/**
	 * Builds and sends one event hit with the given category, action, label and value, using the
	 * tracker set in updateHotelDefinition.
	 */
	public void sendEvent(String category, String action, String label, long value) {
		log ("sending event category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
			googleTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.setValue(value)
					.build());
	}
	
	
}
