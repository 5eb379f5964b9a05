/*
 * Routes navigation between screens through static methods. Each launcher builds an Intent for the
 * tablet or phone screen according to VHService.isTablet. Before starting it, the launcher stores
 * the object the next screen needs with IntentHelper under a key such as KEY_NAVITEM, KEY_MAP or
 * KEY_PRODUCT. Most launchers also add an activityName extra holding the caller's simple class
 * name, which casts the context to VHActivity, so the context passed in must be one. A static list
 * tracks open VHActivity instances, and loading the welcome, menu or source selection screen
 * finishes every listed one. handleBackPress picks each screen's back target, in most cases the
 * menu.
 */
package com.mitavex.vhservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mitavex.vhactivity.BrowserActivity;
import com.mitavex.vhactivity.CartActivity;
import com.mitavex.vhactivity.CartPhoneActivity;
import com.mitavex.vhactivity.CatalogueActivity;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.MapsActivity;
import com.mitavex.vhactivity.MapsPhoneActivity;
import com.mitavex.vhactivity.MediaActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.MessageActivity;
import com.mitavex.vhactivity.MessagePhoneActivity;
import com.mitavex.vhactivity.SearchActivity;
import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhactivity.VHActivity;
import com.mitavex.vhactivity.VHMainActivity;
import com.mitavex.vhactivity.ViewMyBillActivity;
import com.mitavex.vhactivity.WeatherActivity;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueGroup;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.workflow.ProductOptionDetailActivity;
import com.mitavex.workflow.ProductOptionListActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service that provides the functionality for loading into a new activity.
 */
public class VHIntentService {

    private static final String TAG_INTENT_SERVICE = "TAG_INTENT_SERVICE";

    /**
     * Shared by all callers; addToRunningActivity checks membership first, so the list never holds
     * the same activity twice.
     */
    private static ArrayList<VHActivity> runningActivities = new ArrayList<VHActivity>();
    private Class previousActivityClass;

    public static void addToRunningActivity(VHActivity activity) {

        if (!runningActivities.contains(activity)) {

            runningActivities.add(activity);
        }
    }

    /**
     * Removing an activity that is not in the list has no effect.
     */
    public static void removeRunningActivity(VHActivity activity) {

        runningActivities.remove(activity);
    }

    /**
     * Removes the activity from the list before finishing it, and calls finish only if it is not
     * already finishing, so calling this twice finishes it once.
     */
    public static void finishRunningActivity(VHActivity activity) {

        VHService.log("finishRunningActivity(" + activity.getClass() + ")");

        runningActivities.remove(activity);

        if (activity != null && !activity.isFinishing()) {

            activity.finish();
        }
    }

    /**
     * Leaves the list empty once done.
     */
    public static void finishAllRunningActivity() {

        // Iterate over a copy, finishRunningActivity removes from the list
        for (VHActivity runningActivity : new ArrayList<VHActivity>(runningActivities)) {

            finishRunningActivity(runningActivity);
        }
    }

    /**
     * *** MAIN METHOD FOR LOADING SOMETHING INTO AN ACTIVITY ***
     *
     * @param context The current activity context
     * @param navItem The VHGenericNavigableItem
     */
    public static void loadActivity(Context context, VHGenericNavigableItem navItem) {

        // A null item only logs and returns; the caller is not finished.
        if (navItem == null) {

            Log.i(TAG_INTENT_SERVICE, "##############################VHGenericNavigableItem is null!###################################");
            VHService.log("##############################VHGenericNavigableItem is null!###################################");
            return;

        } else {

            VHService.log("NavItem=" + navItem.feature);

            // A missing feature defaults to catalogue. This writes into the caller's item, so the
            // value stays set after the call.
            if (navItem.feature == null) {

                navItem.feature = VHNavigationItemFeature.VHNavigationItemFeatureCatalogue;
            }
        }

        switch (navItem.actionType) {

            // Add-to-order skips the feature routing and leaves the caller open; the workflow
            // starts later from the fetch callback.
            case VHNavigationAddToOrder:

                addToOrderForNavItem(context, navItem);
                break;

            default: {

                // Each case stores the item and starts its screen, and the caller is finished
                // after the switch. Search is the exception, as it returns first. A feature with
                // no case here starts nothing, yet the caller is still finished.
                switch (navItem.feature) {

                    case VHNavigationItemFeatureNews:
                    case VHNavigationItemFeatureCatalogue: {
                        // News and catalogue share the catalogue screens; only the phone variant
                        // receives the activityName extra.
                        if (VHService.isTablet(context)) {

                            IntentHelper.addObjectForKey(navItem, "KEY_NAVITEM");

                            Intent i = new Intent(context, CatalogueActivity.class);
                            context.startActivity(i);
                        } else {
                            IntentHelper.addObjectForKey(navItem, "KEY_NAVITEM");

                            Intent i = new Intent(context, CataloguePhoneActivity.class);
                            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
                            context.startActivity(i);
                        }
                    }
                    break;

                    case VHNavigationItemFeatureMap: {

                        // The map screens get the item under KEY_MAP rather than KEY_NAVITEM.
                        IntentHelper.addObjectForKey(navItem, "KEY_MAP");

                        if (VHService.isTablet(context)) {

                            Intent mapsIntent = new Intent(context, MapsActivity.class);
                            mapsIntent.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
                            context.startActivity(mapsIntent);
                        } else {

                            Intent mapsIntent = new Intent(context, MapsPhoneActivity.class);
                            mapsIntent.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
                            context.startActivity(mapsIntent);
                        }
                    }
                    break;

                    case VHNavigationItemFeatureWeather: {

                        IntentHelper.addObjectForKey(navItem, "KEY_NAVITEM");

                        Intent weatherIntent = new Intent(context, WeatherActivity.class);
                        weatherIntent.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
                        context.startActivity(weatherIntent);

                    }

                    break;

                    case VHNavigationItemFeatureMessages: {

                        VHService.log("MESSAGES TO LOAD");

                        // Messages store no item; loadMessageActivity picks the tablet or phone
                        // variant.
                        loadMessageActivity(context);

                    }
                    break;

                    case VHNavigationItemFeatureViewMyBill: {

                        IntentHelper.addObjectForKey(navItem, "KEY_NAVITEM");

                        Intent i = new Intent(context, ViewMyBillActivity.class);
                        i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
                        // CLEAR_TOP reuses a bill screen already in the task and closes the
                        // screens above it, instead of stacking a second one.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    }
                    break;

                    case VHNavigationItemFeatureSearch:

                        // Search starts nothing and returns before the caller is finished, so the
                        // current screen stays open.
                        VHService.log("PRESSING SEARCH");
                        return;

                    case VHNavigationItemFeatureBrowser: {

                        IntentHelper.addObjectForKey(navItem, "KEY_NAVITEM");

                        Intent browserIntent = new Intent(context, BrowserActivity.class);
                        browserIntent.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
                        context.startActivity(browserIntent);

                    }

                    break;

                }

                ((Activity) context).finish();
            }
            break;
        }
    }

    /**
     * Fetches the item's content asynchronously through VHService. It then finds the product by
     * group and product identifiers, both matched ignoring case, and starts the order workflow for
     * it. The failure callback does nothing and a JSON error is only logged, so in those cases no
     * screen opens.
     */
    public static void addToOrderForNavItem(final Context context, final VHGenericNavigableItem navItem) {

        VHService.getInstance().fetchContentForNavigationItem(navItem, new Block() {
            @Override
            public void successBlock(Object object) {

                try {

                    // The response is read through toString and must contain a top-level Catalogue
                    // object for the groups to be found.
                    JSONObject json = new JSONObject(object.toString());
                    json = json.optJSONObject("Catalogue");
                    VHCatalogue catalogue = new VHCatalogue();
                    catalogue.updateFromJSONObject(json);

                    for (VHCatalogueGroup group : catalogue.groups) {

                        if (group.id.equalsIgnoreCase(navItem.groupIdentifier)) {

                            for (VHCatalogueProduct product : group.products) {

                                if (product.id.equalsIgnoreCase(navItem.productIdentifier)) {

                                    // Links the product back to its catalogue before it is handed
                                    // to the workflow screen.
                                    product.catalogue = catalogue;
                                    VHIntentService.startWorkflowWithProduct(context, product);
                                    // This break ends only the product loop; the remaining groups
                                    // are still searched.
                                    break;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {

                    Log.e("TAG", "Error(fetchContentForNavigationItem):" + e);
                }

            }

            @Override
            public void failureBlock(Object object) {
            }
        });
    }

    /**
     * Opens the message screen for the device type. CLEAR_TOP brings back an existing one in the
     * task rather than stacking another, and the caller is left open.
     */
    public static void loadMessageActivity(Context context) {

        if (VHService.isTablet(context)) {

            Intent i = new Intent(context, MessageActivity.class);
            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else {

            Intent i = new Intent(context, MessagePhoneActivity.class);
            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }

    /**
     * Same as the overload above, with the message identifier passed in the Id extra.
     */
    public static void loadMessageActivity(Context context, String messageId) {

        if (VHService.isTablet(context)) {

            Intent i = new Intent(context, MessageActivity.class);
            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            i.putExtra("Id", messageId);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else {

            Intent i = new Intent(context, MessagePhoneActivity.class);
            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Id", messageId);
            context.startActivity(i);
        }
    }

    public static void loadSourceSelectionActivity(Context activityContext) {

        // startActivity returns before the new screen is created, so the sweep that follows
        // finishes the screens listed at this moment, including the caller if it is listed.
        Intent i = new Intent(activityContext, SourceSelection.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityContext.startActivity(i);
        finishAllRunningActivity();
    }

    public static void loadWelcomeActivity(Context context) {

        VHService.log("VHIntentService::loadWelcomeActivity(...)");

        Intent i = new Intent(context, WelcomeActivity.class);
        i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        finishAllRunningActivity();
    }

    /**
     * Works like the welcome loader, but also finishes the context directly, which covers a caller
     * that is not in the list.
     */
    public static void loadMenuActivity(Context context) {

        VHService.log("loadMenuActivity");

        Intent i = new Intent(context, MenuActivity.class);
        i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        finishAllRunningActivity();
        ((Activity) context).finish();
    }

    /**
     * No flags and no finish, so the media screen opens on top of the caller.
     */
    public static void loadMediaActivity(Context context) {

        Intent i = new Intent(context, MediaActivity.class);
        i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
        context.startActivity(i);
    }

    /**
     * The product goes under KEY_PRODUCT, and NO_ANIMATION suppresses the transition into the
     * option list.
     */
    public static void startWorkflowWithProduct(Context context, VHCatalogueProduct product) {

        VHService.log("VHIntentService::startWorkflowWithProduct(...)");

        IntentHelper.addObjectForKey(product, "KEY_PRODUCT");

        Intent i = new Intent(context, ProductOptionListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
        context.startActivity(i);
    }

    /**
     * Chooses by actionUrlString. Text starting with http, which also matches https, opens the
     * browser with the product stored under KEY_NAVITEM. Any other non-empty text goes through
     * loadActivity with navigableActionItem, which may finish the caller. A null or empty value
     * starts the order workflow.
     */
    public static void actionProduct(Context context, VHCatalogueProduct product) {

        VHService.log("actionurl string: " + product.actionUrlString);

        if (product.actionUrlString != null && product.actionUrlString.startsWith("http")) {

            IntentHelper.addObjectForKey(product, "KEY_NAVITEM");

            Intent browserIntent = new Intent(context, BrowserActivity.class);
            browserIntent.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            context.startActivity(browserIntent);

        } else {

            if (product.actionUrlString != null && product.actionUrlString.length() > 0) {

                // Launch new Action activity
                loadActivity(context, product.navigableActionItem);

            } else {

                startWorkflowWithProduct(context, product);
            }
        }
    }

    /**
     * Picks the cart screen by device type; the caller stays open.
     */
    public static void startCartActivity(Context context) {

        if (VHService.isTablet(context)) {

            Intent i = new Intent(context, CartActivity.class);
            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            context.startActivity(i);
        } else {

            Intent i = new Intent(context, CartPhoneActivity.class);
            i.putExtra("activityName", ((VHActivity) context).getClass().getSimpleName());
            context.startActivity(i);
        }
    }

    /**
     * Unless a branch returns early, the activity is finished at the end, so a screen routed to
     * the menu closes after the menu is loaded. Menu and welcome either just finish, when
     * VHService has the source selector off, or go to source selection. VHMainActivity just
     * finishes. Source selection, product option detail, cart and any unlisted type are finished
     * with no other screen loaded.
     */
    public static void handleBackPress(VHActivity activity) {

        if (activity instanceof BrowserActivity) {

            loadMenuActivity(activity);
        } else if (activity instanceof ProductOptionDetailActivity) {

            activity.finish();
        } else if (activity instanceof CartActivity || activity instanceof CartPhoneActivity) {

            // Cart screens are only finished
        } else if (activity instanceof CatalogueActivity || activity instanceof CataloguePhoneActivity) {

            loadMenuActivity(activity);
        } else if (activity instanceof MapsActivity || activity instanceof MapsPhoneActivity) {

            loadMenuActivity(activity);
        } else if (activity instanceof MenuActivity) {

            if (!VHService.getInstance().sourceSelectorEnabled) {

                activity.finish();
                return;
            } else {

                loadSourceSelectionActivity(activity);
            }
        } else if (activity instanceof SourceSelection) {

            activity.finish();
        } else if (activity instanceof MessageActivity || activity instanceof MessagePhoneActivity) {

            loadMenuActivity(activity);
        } else if (activity instanceof SearchActivity) {

            // The search flag on VHService is raised before the menu is loaded.
            VHService.getInstance().shouldShowSearchWindow = true;
            loadMenuActivity(activity);
        } else if (activity instanceof VHMainActivity) {

            activity.finish();
            return;
        } else if (activity instanceof ViewMyBillActivity) {

            loadMenuActivity(activity);
        } else if (activity instanceof WeatherActivity) {

            loadMenuActivity(activity);
        } else if (activity instanceof WelcomeActivity) {

            if (!VHService.getInstance().sourceSelectorEnabled) {

                activity.finish();
                return;
            } else {

                loadSourceSelectionActivity(activity);
            }
        }

        activity.finish();
    }

    /**
     * Goes to the menu screen and finishes the given activity; the current screen itself is not
     * restarted.
     */
    public static void reloadCurrentActivity(VHActivity activity) {

        loadMenuActivity(activity);
        activity.finish();
    }
}
