/*
 * Keeps a process-wide registry of observers, each subscribed to a set of topics, and delivers
 * topic events to them through postNotification. Adding an observer also starts two repeating
 * polls on Handlers: every 30 s it checks notifications (skipped in the lite application) and user
 * status, and every hour it checks weather. Each poll reschedules itself only while the app is in
 * the foreground and isRunning is true, so either condition failing ends both chains until the
 * next addObserver. The check methods guard against overlapping requests with per-check flags that
 * their callbacks clear. Fetched notifications are posted to observers of TOPIC_NOTIFICATIONS.
 */
package com.mitavex.vhservice;

import android.os.Handler;

import com.mitavex.VHObserver;
import com.mitavex.vhmodel.VHForecast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VHSubscriptionService
{

	/**
	 * Set by start() and cleared by stopService() or by a poll that finds the app in the
	 * background; start() does nothing more while it is true.
	 */
	private boolean isRunning;
	/**
	 * The three check flags mark a fetch as in flight, so a poll that fires before the previous
	 * callback returns is skipped.
	 */
	private boolean checkWeatherRunning;
	private boolean checkNotificationsRunning;
	private boolean checkUserStatusRunning;
	
	public enum TOPIC { TOPIC_WEATHER, TOPIC_NOTIFICATIONS,TOPIC_USER, TOPIC_CART,TOPIC_LANGUAGE,TOPIC_CURRENCY,TOPIC_NETWORK_ERROR };
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * the singleton, so both poll Runnables run on that thread.
	 */
	final Handler criticalPollingHandler = new Handler();
	final Handler casualPollingHandler = new Handler(); 
	
	/**
	 * Each observer maps to the topics it subscribed to; addObserver keeps each list free of
	 * duplicates.
	 */
	HashMap<VHObserver,ArrayList<TOPIC>> observers;

	/**
	 * volatile lets the unlocked null check in getInstance see a fully constructed instance.
	 */
	private static volatile VHSubscriptionService instance = null;
	 
	private VHSubscriptionService() {
		isRunning = false;
		checkWeatherRunning = false;
		checkNotificationsRunning = false;
		checkUserStatusRunning = false;
	}
	/**
	 * Double-checked locking: only the first callers take the lock, and the second check stops two
	 * threads from each creating an instance.
	 */
	public static VHSubscriptionService getInstance() {
		if (instance == null) {
			synchronized (VHSubscriptionService.class) {
	            if (instance == null) {
	            	instance = new VHSubscriptionService();     
	            }
	        }
		}
		return instance;
	}
	 /**
	  * Only drops the shared reference, so the next getInstance builds a fresh instance with no
	  * observers and all flags false.
	  */
	 public static void reset() {
		 synchronized (VHSubscriptionService.class) {	        
        	instance = null;
        }
	 }
	
	/**
	 * Both intervals are in milliseconds: 3600000 ms is one hour for weather, and 30000 ms is 30
	 * seconds for notifications and user status.
	 */
	private final int CASUAL_POLL_INTERVAL = 3600000;
	private final int CRITICAL_POLL_INTERVAL = 30000;
	private void start() {
		// since this is called anytime a new observer is added (um a new controller is displayed)
		// we can just make sure it's not already running

		if (isRunning) {
			VHService.logE("VHSubscription service already running!", null);
		} else {
			
			// Without a hotel definition nothing is scheduled and isRunning stays false, so the
			// next addObserver tries again.
			if (VHService.getInstance().hotelDefinition == null) {
				isRunning = false;
				VHService.logE("Can't run Subscription service. Hotel Def is null!", null);
				return;
			}

			stopTimers();
			
			// The first critical run comes one interval after start; it then reposts itself with
			// the same interval. If the app is in the background or the service is stopped, it
			// clears isRunning and does not repost, which ends the chain.
			criticalPollingHandler.postDelayed( new Runnable() {
				   public void run() {
					   
					  if (!VHService.getInstance().appInBackgroundMode && isRunning) {
						  // The lite application polls only user status.
						  if (!VHService.isLiteApplication) {
							  VHSubscriptionService.this.checkNotifications();
						  }
						  VHSubscriptionService.this.checkUserStatus();
						  criticalPollingHandler.postDelayed( this, CRITICAL_POLL_INTERVAL);
						  VHService.log("************************************************************   VHSubscription running for critical Polling");
					  } else {
						  isRunning = false;
					  }
				   }
				}, CRITICAL_POLL_INTERVAL); 
			// The weather chain checks the same shared isRunning flag, so once the critical chain
			// clears it, this chain also stops on its next run.
			casualPollingHandler.postDelayed( new Runnable() {
				   public void run() {
					   
						  if (!VHService.getInstance().appInBackgroundMode && isRunning) {
							  VHSubscriptionService.this.checkWeather();
							  casualPollingHandler.postDelayed( this, CASUAL_POLL_INTERVAL);
						  } else {
							  isRunning = false;
						  }
				   }
				}, CASUAL_POLL_INTERVAL); 
					
			//prevents multiple copies in a map or set
			if (observers == null) observers = new HashMap<VHObserver, ArrayList<TOPIC>>();
			
			// Setting the flag after posting is enough, because neither Runnable can run before
			// its delay has passed.
			isRunning = true;
		}
	}
	
	private void stopTimers() {
	}
	
	public void stopService() {
		isRunning = false;
	}
	
	/**
	 * Calling again for the same observer adds topics. For example, WEATHER then USER gives
	 * [WEATHER, USER], and a second WEATHER leaves the list unchanged. Each call also goes through
	 * start(), which only logs if polling is already running.
	 */
	public void addObserver(VHObserver anObserver, TOPIC topic) {
		if (observers == null) {
			observers = new HashMap<VHObserver, ArrayList<TOPIC>>();
		}
		start();
		
		ArrayList<TOPIC> topics = observers.get(anObserver);
		if (topics == null) {
			topics = new ArrayList<TOPIC>();
			topics.add(topic);
		} else if (!topics.contains(topic)){
			topics.add(topic);
		}
		if (observers != null)
			observers.put(anObserver, topics);
	}
	
	/**
	 * Removes the observer with all its topics at once, not one topic at a time.
	 */
	public void removeObserver(VHObserver anObserver) {
		if (observers != null) {
			observers.remove(anObserver);
			VHService.logE("User observers.size() ="+observers.size(),null);
			if (observers.size() == 0) {
				stopTimers();
			}
		} else {
			stopTimers();
		}
	}


	/**
	 * Delivers on the caller's thread, to each observer whose topic list contains the topic.
	 * object is used only for notifications and weather. For weather it is cast to VHForecast, so
	 * any other non-null type throws.
	 */
	public void postNotification(TOPIC topic, Object object) {
	
		if (observers != null) {
			for (Map.Entry<VHObserver, ArrayList<TOPIC>> mapEntry : observers.entrySet()) {
			    ArrayList<TOPIC> topics = mapEntry.getValue();
				
				if (topics.contains(topic)) {

					VHObserver observer = mapEntry.getKey();
					if (observer == null) {
						return;
					}
					VHService.log("Observer Name: "+ observer.getObserverName());
						switch (topic) {
						case TOPIC_USER:
							observer.userDidChange();
							break;
						case TOPIC_LANGUAGE:
							observer.languageDidChange();
							break;
						case TOPIC_CURRENCY:
							observer.currencyDidChange();
							break;
						case TOPIC_CART:
							observer.cartDidChange();
							break;
						case TOPIC_NOTIFICATIONS:
							observer.notificationsDidChange(object);
							break;
						case TOPIC_WEATHER:
							observer.weatherDidChange((VHForecast)object);
							break;
						case TOPIC_NETWORK_ERROR:
							VHService.logE("Network Error. observers.size() ="+observers.size(),null);
							observer.networkError();
							break;
						}
				}
			}
		}
	}
	
	/**
	 * Only starts the fetch and clears the in-flight flag when it returns. This method does not
	 * post TOPIC_WEATHER itself.
	 */
	public void checkWeather() {
		if(!VHService.getInstance().haveNetworkConnection()) {
			VHService.logE("Internet not Available. checkWeather", null);
			return;
		}
		else if (VHService.getInstance().hotelDefinition == null)
		{
			VHService.logE("checkWeather in VHSubscription: Hotel Definition is Null!", null);
			return;
		}
		
		if (checkWeatherRunning) {
			return;
		}
		
		checkWeatherRunning = true;
	
		VHService.getInstance().fetchWeather(new Block() {

			@Override 
			public void successBlock(Object object) {
				checkWeatherRunning = false;
			};

			@Override
			public void failureBlock(Object object)
			{
				// Concatenates object.toString(), so the failure callback expects a non-null
				// object.
				VHService.logE("Error in VHSubscription Service CheckWeather()"+object.toString(),null);
				checkWeatherRunning = false;
			}
		});
	}
	
	
	public void checkNotifications() {
		if(!VHService.getInstance().haveNetworkConnection()) {
			VHService.logE("Internet not Available. checkNotifications", null);
			return;
		}
		else if (VHService.getInstance().hotelDefinition == null)
		{
			VHService.logE("checkNotification in VHSubscription: Hotel Definition is Null!", null);
			return;
		}
		
		// Also skips while VHService reports an update in progress, and that state is checked
		// again just before the fetch.
		if (checkNotificationsRunning || VHService.getInstance().isUpdating) {
			return;
		}
		
		checkNotificationsRunning = true;
		
			VHService.log("CriticalPolling Running..");
				
			if (VHService.getInstance().hotelDefinition != null && !VHService.getInstance().isUpdating) {
				VHService.log("CriticalPolling fetchNotifications started...");
				VHService.getInstance().fetchNotifications(new Block() {
					

					@Override
					public void successBlock(Object object) {
						// Observers are notified before the flag clears, so a notification
						// callback that calls checkNotifications again returns early.
						postNotification(TOPIC.TOPIC_NOTIFICATIONS, object);
						checkNotificationsRunning = false;
					}
					
					@Override
					public void failureBlock(Object object) {
						VHService.logE("ERROR in CriticalPollingTask fetchNotifications:"+object, null);
						checkNotificationsRunning = false;
					}
				});
			}
	}
	
	/**
	 * Unlike the other checks, this one tests the network and the in-flight flag before the hotel
	 * definition, and its success result is ignored.
	 */
	private void checkUserStatus() {
		
		if(!VHService.getInstance().haveNetworkConnection()) {
			VHService.logE("Internet not Available. checkUserStatus", null);
			return;
		}
		else if (checkUserStatusRunning) {
			return;
		}
		
		checkUserStatusRunning = true;

				if (VHService.getInstance().hotelDefinition != null)
				{
					VHService.getInstance().fetchUser(new Block() {

						@Override
						public void successBlock(Object object) {
							checkUserStatusRunning = false;
						}

						@Override
						public void failureBlock(Object object) {
							VHService.logE("Error Retrieving user info in VHSubscription", null);
							checkUserStatusRunning = false;
						}
					});
				}
	}
}
