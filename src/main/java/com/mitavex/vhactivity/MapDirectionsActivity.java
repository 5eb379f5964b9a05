/*
 * Turns a product's directions data into up to three buttons: dial, web page and map. Each button
 * shows only when its fields are non-empty. initProductActionsHolder builds one Intent, or null,
 * per action and hands it to bindAction, which sets the button's visibility and click handler and
 * reports whether the action is live.
 */
package com.mitavex.vhactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHDirectionsData;

/**
 * The call, web and directions actions of a product that has directions data.
 */
public class MapDirectionsActivity {

    /**
     * Binds the actions of product.directionsData to the buttons inside the view's
     * actionsContainer and hides those whose data is absent. Returns whether any action shows;
     * false when the view has no actionsContainer.
     */
    public static boolean initProductActionsHolder(VHCatalogueProduct product, Context context, View view) {
        // A null view is treated like a view without the container, so the method returns false
        // instead of throwing.
        View container = view == null ? null : view.findViewById(R.id.actionsContainer);
        if (container == null) {
            return false;
        }
        // With no product or no directions data, every intent below is null, so all three buttons
        // are hidden and the result is false.
        VHDirectionsData data = product == null ? null : product.directionsData;
        boolean call = bindAction(container, R.id.actionCall, context,
                data == null || TextUtils.isEmpty(data.phoneNumber) ? null
                        : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.phoneNumber)));
        boolean web = bindAction(container, R.id.actionWeb, context,
                data == null || TextUtils.isEmpty(data.weblink) ? null
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(data.weblink)));
        // Both coordinates are required. The geo URI repeats them in the query, followed by the
        // URL-encoded product name in brackets; for example, latitude 1, longitude 2 and name "A
        // B" give geo:1,2?q=1,2(A%20B).
        boolean directions = bindAction(container, R.id.actionDirections, context,
                data == null || TextUtils.isEmpty(data.latitude) || TextUtils.isEmpty(data.longitude) ? null
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + data.latitude + "," + data.longitude
                        + "?q=" + data.latitude + "," + data.longitude + "(" + Uri.encode(data.productName) + ")")));
        return call || web || directions;
    }

    private static boolean bindAction(View container, int id, final Context context, final Intent intent) {
        View button = container.findViewById(id);
        // A layout without this button counts as a missing action, even when the data is present.
        if (button == null) {
            return false;
        }
        button.setVisibility(intent == null ? View.GONE : View.VISIBLE);
        // Passing null removes any listener that an earlier bind left on the same button.
        button.setOnClickListener(intent == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                // The flag is added to the same intent object on each click.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
        return intent != null;
    }
}
