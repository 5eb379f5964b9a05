/*
 * Shows the guest's bill. onCreate hides the content, loads a background image, shows a loading
 * indicator, reads the navigation item passed through IntentHelper and calls getBill. getBill
 * fetches JSON from that item's target URI; on success it builds a fresh VHViewMyBill, fades the
 * content in and fills the tablet or handset layout. A 403 failure overlays a login form whose
 * success calls getBill again, and other failures open the menu. BillListAdapter reads myBill
 * live, so myBill must be set before an adapter is attached, and userDidChange refetches the bill
 * with the same navigation item.
 */
package com.mitavex.vhactivity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhmodel.VHBillLineItem;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHViewMyBill;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import org.json.JSONObject;

public class ViewMyBillActivity extends VHActivityWithHeader {
    /**
     * Replaced on every successful fetch; the list adapter reads its line items directly instead
     * of keeping a copy.
     */
    private VHViewMyBill myBill;
    VHGenericNavigableItem mNavItem;
    Context mContext;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        VHService.getInstance().sendScreen("View My Bill");

        setContentView(R.layout.activity_view_my_bill);

        LinearLayout llayout = (LinearLayout)findViewById(R.id.linear_layout);
        // Kept fully transparent until bill data arrives; the animator in the success callback
        // fades it to opaque, so a failed fetch never reveals the empty layout.
        llayout.setAlpha(0.0F);


        VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_HOME_PAGE);
        if (page != null && page.contentImageUrl() != null) {
            AQuery aq = new AQuery(this);
            ImageOptions options = new ImageOptions();
            options.memCache = true;
            options.animation = AQuery.FADE_IN;
            // The background is decoded at a target width of 500 pixels and kept in the memory
            // cache, so reopening the screen can reuse the decoded bitmap.
            options.targetWidth = 500;

            aq.id(R.id.im_menu_bg).image(page.contentImageUrl(), options);
        }


        // The indicator is hidden by either setup method or by each error path in getBill.
        showTransLoading("");
        mContext = this;

        // Must always set mNavItem before we call getBill()
        mNavItem = (VHGenericNavigableItem)IntentHelper.getObjectForKey("KEY_NAVITEM");
        getBill();
	}

    /**
     * The catch covers a null mNavItem when targetUri is read, logging the error and sending the
     * user to the menu; exceptions thrown later inside the callbacks are not caught by it.
     */
    void getBill() {
        try {
            String urlString = mNavItem.targetUri;
            actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_BACK);
            actionBarHelper.setTitle(mNavItem.getName());

            VHService.getInstance().fetchViewMyBill(urlString, new Block() {
                @Override
                public void successBlock(final Object object) {
                    try {
                        // If parsing or setup throws, the error is logged and the loading
                        // indicator hidden; the fade-in may not have run.
                        JSONObject jsonObject = new JSONObject(object.toString());
                        // A new bill object each time means a refetch after login or a user change
                        // replaces the old data instead of merging into it.
                        myBill = new VHViewMyBill();
                        myBill.updateFromJSONObject(jsonObject);

                        LinearLayout llayout = (LinearLayout)findViewById(R.id.linear_layout);
                        // With a single target value the animator starts from the current alpha,
                        // which onCreate set to 0, and ends at 1.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(llayout, "alpha", 1);
                        anim.start();

                        // Both layout variants reuse ids such as txt_title and txt_total but bind
                        // them differently: the tablet puts a total label in txt_title, while the
                        // handset puts the guest's name there.
                        if (VHService.isTablet(mContext)) {
                            setupBillView();
                        }
                        else {
                            setupBillViewForHandset();
                        }
                    }
                    catch (Exception e) {
                        VHService.logE(e);
                        hideLoading();
                    }
                }

                @Override
                public void failureBlock(final Object object) {
                    VHService.logE("Error in ViewMyBill:" + object.toString(), null);
                    hideLoading();

                    // The failure object is cast to AjaxStatus only after it has been logged
                    // through toString; a 403 is treated as needing a guest login, and any other
                    // code leaves for the menu.
                    AjaxStatus status =  (AjaxStatus) object;
                    if (status.getCode() == 403) {
                        loginUser();
                    }
                    else {
                        VHIntentService.loadMenuActivity(mContext);
                    }
                }
            });
        }
        catch (NullPointerException e) {
            VHService.logE("Error in ViewMyBill: navItem is NULL", e);
            hideLoading();
            VHIntentService.loadMenuActivity(mContext);
        }
    }


    /**
     * Handset layout: hides the loading indicator, then binds the guest details, the total, the
     * page description, the express checkout button and the line-item list.
     */
    void setupBillViewForHandset() {
        hideLoading();

        //if any one taps on terms_layout, hide it
        LinearLayout view = (LinearLayout) findViewById(R.id.terms_layout);
        // Tapping the terms panel hides it with GONE, so the space it used goes to the views
        // around it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // Set Views
        if (VHService.getInstance().getCurrentUser() != null) {
            TextView txt_title = (TextView) findViewById(R.id.txt_title);
            TextView txt_room = (TextView) findViewById(R.id.txt_room);

            txt_title.setText(VHService.getInstance().getCurrentUser().contactName);
            txt_title.setTypeface(VHFontManager.aileronRegular);
            txt_room.setText(VHService.getInstance().getCurrentUser().roomId);
            txt_room.setTypeface(VHFontManager.aileronRegular);
        }

        TextView txt_total = (TextView) findViewById(R.id.txt_total);
        // Label and price share one view, for example a label text of Total gives Total followed
        // by a space and the formatted bill total.
        String totaltext = VHLanguageService.getInstance().stringForKey("MY_BILL_ITEMS_TOTAL") + " " + VHCurrencyService.getPriceString(myBill.billTotal);
        txt_total.setText(totaltext);
        txt_total.setTypeface(VHFontManager.aileronLight);

        VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_MY_BILL_PAGE);
        TextView txt_desc = (TextView) findViewById(R.id.txt_desc);
        // Only the handset trims the description; the tablet sets it untrimmed.
        txt_desc.setText(page.getLongDescription().trim());

        Button express = (Button) findViewById(R.id.btn_express);
        express.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                handlePress();
            }
        });
        express.setText(VHLanguageService.getInstance().stringForKey("MY_BILL_EXPRESS_CHECKOUT"));
        // INVISIBLE keeps the button's space in the layout; the test matches what handlePress
        // needs, a page action item with a non-empty target URI.
        if (page.navigableActionItem == null || page.navigableActionItem.targetUri == null || page.navigableActionItem.targetUri.length() == 0)
            express.setVisibility(View.INVISIBLE);

        // List
        ListView lv_bill = (ListView) findViewById(R.id.list_bill);
        BillListAdapter adapter = new BillListAdapter();
        lv_bill.setAdapter(adapter);
    }

    /**
     * Tablet layout: binds the same data as the handset version, but with a separate total label
     * and its own guest name and room views.
     */
    void setupBillView() {
        hideLoading();

        // Total
        TextView txt_sub = (TextView) findViewById(R.id.txt_title);
        txt_sub.setText(VHLanguageService.getInstance().stringForKey("BOOKING_TOTAL_PRICE"));
        txt_sub.setTypeface(VHFontManager.aileronRegular);

        TextView txt_total = (TextView) findViewById(R.id.txt_total);
        txt_total.setText(VHCurrencyService.getPriceString(myBill.billTotal));
        VHLanguageService.getInstance().setRtlForTextView(txt_total, true);

        VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_MY_BILL_PAGE);
        TextView txt_desc = (TextView) findViewById(R.id.txt_desc);
        txt_desc.setText(page.getLongDescription());


        Button express = (Button) findViewById(R.id.btn_express);
        express.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                handlePress();
            }
        });
        express.setText(VHLanguageService.getInstance().stringForKey("MY_BILL_EXPRESS_CHECKOUT"));
        if (page.navigableActionItem == null || page.navigableActionItem.targetUri == null || page.navigableActionItem.targetUri.length() == 0) {
            express.setVisibility(View.INVISIBLE);
        }

        // Guest
        if (VHService.getInstance().getCurrentUser() != null) {
            TextView txt_name = (TextView) findViewById(R.id.txt_user_name);
            txt_name.setText(VHService.getInstance().getCurrentUser().contactName);
            VHLanguageService.getInstance().setRtlForTextView(txt_name, true);

            TextView txt_room = (TextView) findViewById(R.id.txt_user_room);
            txt_room.setText(VHService.getInstance().getCurrentUser().roomId);
            VHLanguageService.getInstance().setRtlForTextView(txt_room, true);
        }

        // List
        ListView lv_bill = (ListView) findViewById(R.id.list_bill);
        BillListAdapter adapter = new BillListAdapter();
        lv_bill.setAdapter(adapter);
    }

    /**
     * Inflates the login form and adds it at full size on top of the content view; a successful
     * login removes the overlay and calls getBill again, while cancel removes it and opens the
     * menu.
     */
    @Override
    protected void loginUser() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); // should always match parent
        LayoutInflater inflateService = ( LayoutInflater ) getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout loginLayout = (RelativeLayout) inflateService.inflate(R.layout.login_view, null);

        // When the activity lookup finds no content view, the decor view is searched for the same
        // id.
        View loginParent = findViewById(android.R.id.content); // shouldn't be null
        if(loginParent == null)
        {
            loginParent = getWindow().getDecorView().findViewById(android.R.id.content);
        }
        ((ViewGroup)loginParent).addView(loginLayout, params);

        TextView txtTitle = (TextView) loginLayout.findViewById( R.id.txt_cart_login_subtitle);
        TextView txtLastname = (TextView) loginLayout.findViewById( R.id.txt_lastname);
        TextView txtCode = (TextView) loginLayout.findViewById( R.id.txt_code);

        txtTitle.setText(VHLanguageService.getInstance().stringForKey("ONLINE_LOGIN_MESSAGE"));
        txtLastname.setText(VHLanguageService.getInstance().stringForKey("LOGIN_LAST_NAME"));
        txtCode.setText(VHLanguageService.getInstance().stringForKey("LOGIN_CONFIRMATION_CODE"));

        final EditText lastNameEditText = (EditText) loginLayout.findViewById(R.id.edit_lastname);
        final EditText codeEditText = (EditText) loginLayout.findViewById(R.id.edit_code);

        Button loginBtn = (Button) loginLayout.findViewById(R.id.btn_login);
        Button cancelBtn = (Button) loginLayout.findViewById(R.id.btn_cancel);
        loginBtn.setText(VHLanguageService.getInstance().stringForKey("ONLINE_LOGIN"));
        cancelBtn.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
        loginBtn.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());
        cancelBtn.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getBackButtonBackground());
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the network login; the failure callback hides it, and on success
                // getBill's own paths hide it.
                showTransLoading("");
                String lastname = lastNameEditText.getText().toString();
                String code = codeEditText.getText().toString();
                VHService.getInstance().loginWithLastName(lastname, code, new Block() {
                    @Override
                    public void successBlock(final Object object) {
                        VHService.log("Login Success:" + object);
                        // The overlay is emptied and then detached from its parent, so the content
                        // view is left as it was before the login.
                        loginLayout.removeAllViews();
                        ((ViewGroup)loginLayout.getParent()).removeView(loginLayout);
                        getBill();
                    }

                    @Override
                    public void failureBlock(final Object object) {
                        hideLoading();
                        VHService.log("Login Failure:" + object);
                        Toast.makeText(mContext, VHLanguageService.getInstance().stringForKey("AUTHORISATION_FAILED_MESSAGE"), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loginLayout.removeAllViews();
                ((ViewGroup)loginLayout.getParent()).removeView(loginLayout);
                VHIntentService.loadMenuActivity(mContext);
            }
        });

    }

    /**
     * Row count comes from myBill's line items; getItem returns null and every id is 0, so only
     * getView carries row data.
     */
    private class BillListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myBill.billLineItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is recycled; its three TextViews are stored in the
            // tag so a reused row skips the lookups.
            RowHolder holder = null;
            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.view_my_bill_row, null);
                holder = new RowHolder();
                holder.dateTextView = (TextView) convertView.findViewById(R.id.txt_date);
                holder.descTextView = (TextView) convertView.findViewById(R.id.txt_desc);
                holder.priceTextView = (TextView) convertView.findViewById(R.id.txt_price);
                convertView.setTag(holder);
            }
            else
            {
                holder = (RowHolder) convertView.getTag();
            }

            VHBillLineItem item = myBill.billLineItems.get(position);
            holder.descTextView.setText(item.lineDescription);
            holder.dateTextView.setText(item.lineDateString);
            holder.priceTextView.setText(VHCurrencyService.getPriceString(item.amount));

            return convertView;
        }
    }

    private class RowHolder {
        TextView dateTextView;
        TextView descTextView;
        TextView priceTextView;
    }

    /**
     * Refetches using the same mNavItem, so the bill is rebuilt and the layout rebound for the new
     * user.
     */
    @Override
    public void userDidChange() {
        getBill();
    }

    /**
     * Opens the bill page's action item, the same one whose URI decides whether the express button
     * is visible.
     */
    private void handlePress() {
        VHService.log("pressing express checkout!!!! and getting this: " + mNavItem.feature);
        VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_MY_BILL_PAGE);
        VHIntentService.loadActivity(mContext, page.navigableActionItem);
    }
}
