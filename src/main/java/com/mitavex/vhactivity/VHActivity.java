/*
 * Base screen for the app's activities: it fixes the orientation by device size, applies the enter
 * animation, registers with the running-activity list and shares one app-wide idle timer held on
 * the VHService singleton. onCreate marks the intent action and stamps the last-touch time. Each
 * onResume re-subscribes to network and user topics, may force a one-time restart of the screen
 * and rebuilds the idle timer; onPause undoes the subscriptions, stops the timer and clears the
 * marker. The nested ReturnToHomeTimer reposts itself on a Handler, and each tick compares idle
 * seconds with the menu timeout to load the Menu screen. User changes reach userDidChange through
 * the subscription service and send the screen to Welcome or Menu.
 */
package com.mitavex.vhactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.mitavex.VHObserver;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;
import com.mitavex.workflow.ProductOptionListActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subscription callbacks arrive here as a VHObserver; only userDidChange and networkError act, and
 * the other callbacks are empty for subclasses to override.
 */
public abstract class VHActivity extends FragmentActivity implements VHObserver {
    public String name;
    protected VHActionBarHelper actionBarHelper;
    /**
     * Holds at most one progress dialog; showTransLoading replaces it and onPause dismisses and
     * clears it.
     */
    protected VHProgressDialog mDialog;
    /**
     * Starts true; showTransLoading sets it to true and hideLoading to false, before the posted
     * dialog work runs.
     */
    protected boolean isLoading = true;
    /**
     * Marker put on the intent action in onCreate and cleared in onPause, so onResume can tell a
     * fresh creation from a return to an existing screen.
     */
    private final String ACTIVITY_CREATED = "ACTIVITY_CREATED";

    private void handleActivityAnimation() {
        String previousActivityName = getIntent().getStringExtra("activityName");

        // A missing extra becomes the empty string, so the name checks in the transition helpers
        // never see null.
        previousActivityName = previousActivityName == null ? "" : previousActivityName;

        VHService.log("Previous Activity Name:" + previousActivityName);
        // Handle Transitions from Welcome Activity
        if (this instanceof WelcomeActivity && !VHService.getInstance().sourceSelectorEnabled) {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else {
            //Handle Production Animations
            fadeTransition(previousActivityName);
        }
    }

    //Hiding the keyboard when touch anywhere
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch because the touch itself may move focus; the keyboard
        // check only runs if an EditText was focused when the touch began.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinates of the view's parent. Example:
            // view on screen at x 100 with left 20, touch at raw x 150 gives 150 + 20 - 100 = 70,
            // which lies inside if right is above 70.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only a finger lift outside the focused view hides the keyboard; x uses >= right
            // while y uses > bottom.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    private void fadeTransition(String previousActivityName) {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void zoomTransition(String previousActivityName) {
        // Menu zooms unless it came from Welcome, Cart and ProductOptionList-from-Cart fade in
        // fast, and ProductOptionList arriving from any other screen keeps the default animation.
        if (this instanceof MenuActivity && !(previousActivityName.equalsIgnoreCase(WelcomeActivity.class.getSimpleName()))) {
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        } else if (this instanceof SourceSelection) {
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        } else if ((this instanceof ProductOptionListActivity) && previousActivityName.equalsIgnoreCase(CartActivity.class.getSimpleName())) {
            overridePendingTransition(R.anim.fadein_fast, R.anim.fadeout);
        } else if (this instanceof CartActivity) {
            overridePendingTransition(R.anim.fadein_fast, R.anim.fadeout);
        } else if (!(this instanceof ProductOptionListActivity)){
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }


    private void slideTransition(String previousActivityName) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Orientation is requested before super.onCreate so the screen is laid out in the chosen
        // orientation from the start.
        if (VHService.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        super.onCreate(bundle);
        VHService.log("VHActivity::onCreate()");
        handleActivityAnimation();
        VHIntentService.addToRunningActivity(this);
        // A failure building the action bar helper is ignored so the screen still opens;
        // actionBarHelper then stays null.
        try {
            actionBarHelper = new VHActionBarHelper(this);
            actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_DISABLED);
        } catch (Exception e) {
            //do nothing.
        }
        getIntent().setAction(ACTIVITY_CREATED);
        // Resetting the shared touch time stops a stale value from making the idle timer fire
        // right after the screen opens.
        VHService.getInstance().lastTouchedTime = System.currentTimeMillis();
        startNewTimer();
    }

    protected void startNewTimer() {
        // A timer is only made when none exists and the timeout is positive, so at most one idle
        // timer runs across all screens.
        if ((VHService.getInstance().cDownTimer == null) && VHService.getInstance().menuTimeOutInSeconds > 0) {
            VHService.log("cDownTimer. Starting...  VHService.menuTimeOutInSeconds=" + VHService.getInstance().menuTimeOutInSeconds);
            final VHActivity activity = this;
            VHService.getInstance().cDownTimer = new ReturnToHomeTimer(30 * 1000) {
                @Override
                public void onTick() {
                    // Elapsed milliseconds are scaled and truncated to whole seconds; 95,400 ms
                    // gives 95.
                    long timeFromLastTouch = (long)((System.currentTimeMillis() - VHService.getInstance().lastTouchedTime) * 0.001);

                    // With ticks every 30 s and a timeout of 90, the Menu is loaded at the first
                    // tick where idle seconds reach 90, so the real wait can be up to 30 s longer
                    // than the timeout.
                    if (VHService.getInstance().screenTimeOutOn && timeFromLastTouch >= VHService.getInstance().menuTimeOutInSeconds) {
                        VHService.log("cDownTimer. " + VHService.getInstance().lastTouchedTime + " "
                                + "diffInSecs=" + timeFromLastTouch + " VHService.menuTimeOutInSeconds=" + VHService.getInstance().menuTimeOutInSeconds);
                        // The Menu load is delayed by one second on a Handler bound to the thread
                        // running the tick.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VHIntentService.loadMenuActivity(activity);
                            }
                        }, 1000);
                    }
                }
            };
            VHService.getInstance().cDownTimer.start();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key refreshes the shared time, which restarts the idle countdown for
        // whatever screen is in front.
        VHService.getInstance().lastTouchedTime = System.currentTimeMillis();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        VHService.logE("Application Running on low memory. Trying to clear everything.", null);

        //Unbind drawables to root layout to try to prevent any memory leak
        //Unbinding drawables for the main layout only to reduce cpu overhead.
        try {
            // Only the first child of the content view is unbound; the screen then goes back to
            // Welcome and finishes, and any exception is logged instead of thrown.
            View rootLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            unbindDrawables(rootLayout);
            VHIntentService.loadWelcomeActivity(this);
            finish();
        } catch (Exception e) {
            VHService.logE(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling is left to VHIntentService, which decides where this screen goes.
        VHIntentService.handleBackPress(VHActivity.this);
    }

    @Override
    public void finish() {
        // The observer is removed before finishing so no subscription callback reaches a closing
        // screen.
        VHSubscriptionService.getInstance().removeObserver(this);
        System.gc();
        super.finish();
    }

    @Override
    protected void onResume() {
        VHService.log("VHActivity::onResume()");
        // Network-error subscription is added on each resume and removed in onPause, so only
        // screens in front show the toast.
        VHSubscriptionService.getInstance().addObserver(this, VHSubscriptionService.TOPIC.TOPIC_NETWORK_ERROR);
        VHService.getInstance().appInBackgroundMode = false;
        String action = getIntent().getAction();
        VHService.log("In onResume VHService.shouldRestartActivity=" + VHService.getInstance().shouldRestartActivity + " ----action Name=" + action);
        // The restart flag is consumed once; if the intent still carries the creation marker the
        // screen was just built and is kept, otherwise the same class is relaunched with the
        // marker and this instance finishes.
        if (VHService.getInstance().shouldRestartActivity) {
            VHService.getInstance().shouldRestartActivity = false;
            if (action == null || !action.equals((ACTIVITY_CREATED))) {
                VHService.log("Force Restart of Activity:" + getClass().getSimpleName());
                Intent intent = new Intent(VHActivity.this, getClass());
                intent.setAction(ACTIVITY_CREATED);
                startActivity(intent);
                finish();
            }
        }

        // Source selection, Welcome and the main screen stop the subscription service; every other
        // screen listens for user changes.
        if (this instanceof SourceSelection || this instanceof WelcomeActivity || this instanceof VHMainActivity) {
            VHSubscriptionService.getInstance().stopService();
        } else {
            VHSubscriptionService.getInstance().addObserver(this, VHSubscriptionService.TOPIC.TOPIC_USER);
        }

        super.onResume();
        // The app-wide idle timer is made anew for the screen in front, so it never holds a screen
        // that has gone, nor starts the Menu from one; onPause stops it.
        if (VHService.getInstance().cDownTimer != null)
            VHService.getInstance().cDownTimer.stop();
        VHService.getInstance().cDownTimer = null;
        startNewTimer();
        // Idle timeout is switched off on source selection, Welcome, main and Menu, so ticks there
        // never navigate.
        VHService.getInstance().screenTimeOutOn = !(this instanceof SourceSelection || this instanceof WelcomeActivity || this instanceof VHMainActivity || this instanceof MenuActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here prevents a dialog from outliving the window it was shown on.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        VHSubscriptionService.getInstance().removeObserver(this);
        VHService.logE("Inside OnPause: " + this.getClass().getSimpleName(), null);
        VHService.getInstance().appInBackgroundMode = true;
        if (VHService.getInstance().cDownTimer != null) {
            VHService.getInstance().cDownTimer.stop();
            VHService.getInstance().cDownTimer = null;
        }
        // Clearing the marker means a later onResume without onCreate is treated as a return,
        // which the restart check can act on.
        getIntent().setAction(null);
    }

    public void showTransLoading(final String msg) {
        isLoading = true;
        final String className = getClass().getSimpleName();
        VHService.log("--------------mDialog showLoading." + className);

        View view = findViewById(android.R.id.content);
        if (view != null) {
            final VHActivity activity = this;
            // Dialog work is posted to the content view so it runs on the UI thread; an earlier
            // dialog is dismissed first and nothing is shown while finishing. With no content view
            // no dialog appears, though isLoading is still set.
            view.post(new Runnable() {
                public void run() {

                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (!activity.isFinishing()) {
                        mDialog = VHProgressDialog.showTransparent(activity, "", msg, true, false, null);
                        mDialog.setCancelable(false);
                    }
                }
            });
        }
    }

    public void hideLoading() {
        isLoading = false;
        final String className = getClass().getSimpleName();
        VHService.log("mDialog Hide Loading Called." + className);
        View view = findViewById(android.R.id.content);
        if (view != null) {
            final VHActivity activity = this;
            view.post(new Runnable() {
                public void run() {
                    // The dialog is dismissed but the field is left set; the next showTransLoading
                    // or onPause clears it.
                    if (mDialog != null && !activity.isFinishing()) {
                        mDialog.dismiss();
                        VHService.log("mDialog Dismissed in: " + className);
                    }
                }
            });
        }
    }

    public void swipeRight() {

    }

    public void swipeLeft() {

    }

    public void swipeDown() {

    }

    public void swipeUp() {

    }

    public void showErrorDialog(String message) {
        showErrorDialog("", message);
    }

    public void showErrorDialog(String title, String message) {
        // Every error dialog is reported as an EXCEPTION event carrying the message.
        VHService.getInstance().sendEvent("EXCEPTION","Error Dialogue with Message.",message,0);
        final Context activity = this;
        // The dialog cannot be dismissed by outside touch or back, so either Ok, which goes to
        // source selection, or Cancel, which runs the back handling, must be chosen.
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(title).setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VHIntentService.loadSourceSelectionActivity(activity);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Walks the tree depth first, hiding each view, detaching its background callback and then
     * removing the children of each group; AdapterView is skipped because its removeAllViews is
     * unsupported. Any exception, including a null view, ends the walk for that subtree.
     */
    protected void unbindDrawables(View view) {
        try {
            view.setVisibility(View.INVISIBLE);
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            //Nothing needs to be logged. The purpose of this code is to break for loop if there is an exception
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike onLowMemory, the whole content view is unbound here before the screen leaves the
        // running-activity list.
        View view = findViewById(android.R.id.content);
        unbindDrawables(view);
        VHService.log("VHActivity::onDestroy()");
        VHIntentService.finishRunningActivity(this);
        super.onDestroy();
    }

    @Override
    public void userDidChange() {
        VHService.logE("UserDidChange called", null);
        // A null user leaves the screen as it is; any other change clears the cache first.
        VHUser vhUser = VHService.getInstance().getCurrentUser();
        if (vhUser != null) {
            VHService.log("VHActivity: User Did Change with User:" + vhUser.toString());
            VHService.getInstance().clearCache();
            if (!vhUser.initialised) {
                VHService.log("goes here1");
                // For a user not yet initialised, a non-empty cart is reported with its total cost
                // truncated to a whole number and then cleared.
                if (VHCartService.getInstance().cartItems != null && VHCartService.getInstance().cartItems.size() > 0) {
                    VHService.getInstance().sendEvent("ORDER", "ClearOrder-UserChange",
                            VHCartService.getInstance().printCartItems(), (long) VHCartService.getInstance().totalCost);
                    VHCartService.getInstance().clear();
                }
                if (this instanceof WelcomeActivity) {
                    VHService.log("goes here2");
                } else {

                    // Welcome is loaded without finishing this screen, unlike the pre-arrival
                    // branch below.
                    VHIntentService.loadWelcomeActivity(this);
                }
            } else if (vhUser.checkInStatus == vhUser.VHCheckInStatusPreArrival) {
                VHService.log("goes here3");
                // Pre-arrival users may stay on Welcome or the message screens; any other screen
                // loads Welcome and finishes.
                if (this instanceof WelcomeActivity
                        || this instanceof MessageActivity
                        || this instanceof MessagePhoneActivity) {
                    Log.v("", "goes here4");
                } else {
                    VHService.log("goes here5");
                    VHIntentService.loadWelcomeActivity(this);
                    finish();
                }
            } else if (this instanceof MenuActivity) {
                VHIntentService.loadMenuActivity(this);
                finish();
            }
        }
    }

    @Override
    public String getObserverName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void languageDidChange() {

    }

    @Override
    public void currencyDidChange() {

    }

    @Override
    public void notificationsDidChange(Object data) {

    }

    @Override
    public void cartDidChange() {

    }

    @Override
    public void weatherDidChange(VHForecast forcast) {

    }

    @Override
    public void networkError() {
        VHService.log("Network error in " + this.getClass().getSimpleName());
        // The application context lets the toast show even if this screen closes meanwhile.
        Toast.makeText(getApplicationContext(), "Couldn't connect to server. Please check your internet connection.", Toast.LENGTH_LONG).show();
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // by this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * *************************************************************
     * Repeating timer that calls onTick at a fixed interval
     * *************************************************************
     */
    public static abstract class ReturnToHomeTimer {

        /**
         * The handler binds to the looper of the thread that builds the timer, so ticks run on
         * that thread.
         */
        private Handler handler = new Handler();
        private Runnable runnable;
        private long tickInterval;
        private boolean isRunning = false;

        public ReturnToHomeTimer(long tick) {
            tickInterval = tick;
            // The runnable calls onTick and then reposts itself, so the gap between ticks is the
            // interval plus the time onTick takes.
            runnable = new Runnable() {
                @Override
                public void run() {
                    ReturnToHomeTimer.this.onTick();
                    ReturnToHomeTimer.this.handler.postDelayed(this, tickInterval);
                }
            };
        }

        public ReturnToHomeTimer start() {
            isRunning = true;
            // Pending runs are removed first so calling start twice never doubles the ticks; the
            // first tick comes one interval after start.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, tickInterval);
            return this;
        }

        public ReturnToHomeTimer stop() {
            // Removing the runnable ends the repeat chain, since each run only continues by
            // reposting itself.
            handler.removeCallbacks(runnable);
            isRunning = false;
            return this;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public abstract void onTick();

    }

}
