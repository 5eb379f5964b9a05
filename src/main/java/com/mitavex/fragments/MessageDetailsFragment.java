/*
 * Shows the details of one notification, using one of two layouts: a request that carries an
 * order, or a plain message with attachments. onCreateView picks the branch by whether the
 * notification has a request, so setupWithNotification must be called first. The request branch
 * fills the header texts and the cancel button. createTable then turns the order items, order
 * options and delivery fee into group and child rows for the nested ExpandableListAdapter and
 * writes the summed total price. The message branch lays out attachment thumbnails once the
 * scroller has been measured, and each thumbnail opens a media screen through IntentHelper. The
 * cancel button asks for confirmation, hands the cancel to VHService and reports the result back
 * to MessageActivity.
 */
package com.mitavex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.MediaView;
import com.mitavex.vhactivity.MessageActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHNotificationOrderItem;
import com.mitavex.vhmodel.VHNotificationRequest;
import com.mitavex.vhmodel.VHNotificationRequestStatus;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that keeps no saved state of its own, so every instance needs its notification passed
 * in through setupWithNotification before its view is created.
 */
public class MessageDetailsFragment extends Fragment {
    // models
    VHNotification mNotification;
    /**
     * Context taken from the container in getViewGroupForMessage; only that branch sets it, and
     * the attachment thumbnails and their click handlers read it later.
     */
    Context mContext;

    /**
     * Chooses the layout by notification kind: a non-null notificationRequest gets the order view,
     * and anything else is treated as a message, which is then expected to carry
     * notificationMessage with an attachments list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView;

        if (mNotification.notificationRequest != null) {
            rootView = this.getViewGroupForRequest(inflater, container);
        } else {
            rootView = this.getViewGroupForMessage(inflater, container);
        }

        return rootView;
    }

    //
    // Displaying a request
    //
    static class ReqDetailsViewHolder {
        /**
         * Holds the views of the request layout; one holder is made per view creation and passed
         * to createTable so that it can write the total price.
         */
        TextView dateTextView;
        TextView titleTextView;
        ImageView topImageView;
        ExpandableListView orderItemLV;
        TextView descTextView;
        TextView totalPriceLabelTextView;
        TextView totalPriceTextView;
        Button cancelButton;
    }

    /**
     * Builds the order view in this order: texts from the notification, a status icon from the
     * request, the cancel button set up by order status, and finally the expandable table of order
     * rows.
     */
    private ViewGroup getViewGroupForRequest(LayoutInflater inflater, ViewGroup container) {
        ReqDetailsViewHolder viewHolder;

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.msg_details_req, null);

        viewHolder = new ReqDetailsViewHolder();

        viewHolder.titleTextView = (TextView) rootView
                .findViewById(R.id.txt_title);
        viewHolder.dateTextView = (TextView) rootView.findViewById(R.id.txt_date);
        viewHolder.topImageView = (ImageView) rootView.findViewById(R.id.im_top);
        viewHolder.orderItemLV = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        // The header row is added before createTable sets the adapter, because on older Android
        // versions a ListView accepts header views only before its adapter is set.
        viewHolder.orderItemLV.addHeaderView(inflater.inflate(R.layout.confirmation_list_header, null));

        viewHolder.totalPriceTextView = (TextView) rootView.findViewById(R.id.totalPriceTV);
        viewHolder.descTextView = (TextView) rootView.findViewById(R.id.txt_desc);
        viewHolder.cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);

        // The date shown is the notification's last update time, formatted with both date and
        // time.
        viewHolder.dateTextView.setText(VHDateService.getFormattedDateTimeString(mNotification.dateLastUpdated));
        viewHolder.titleTextView.setText(mNotification.shortText);

        viewHolder.cancelButton.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
        viewHolder.descTextView.setText(mNotification.descText);
        // The icon comes from the request as a drawable resource id chosen by
        // imageForNotification, and it is set as the view background rather than as the image
        // source.
        viewHolder.topImageView.setBackgroundResource(mNotification.notificationRequest.imageForNotification());

        // Align the texts
        int standardGrav = VHLanguageService.getInstance().getGravityAlignment();
        // The gravity from the language service is applied to all three texts so that title, date
        // and description share one alignment.
        viewHolder.titleTextView.setGravity(standardGrav);
        viewHolder.dateTextView.setGravity(standardGrav);
        viewHolder.descTextView.setGravity(standardGrav);

        // Realign the requestStatus icon
        RelativeLayout.LayoutParams reParams = (RelativeLayout.LayoutParams) viewHolder.topImageView.getLayoutParams();
        // The existing RelativeLayout params are changed in place and set back, so that the view
        // lays out again with the alignParent rule the language service returns for the argument
        // true.
        reParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
        viewHolder.topImageView.setLayoutParams(reParams);

        // Only pending requests can be cancelled. Any other status shrinks the button to zero
        // width and height instead of hiding it, and no click listener is attached.
        if (mNotification.notificationRequest.orderStatus != VHNotificationRequestStatus.VHNotificationRequestStatusPending) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
            viewHolder.cancelButton.setLayoutParams(layoutParams);
            if (!VHService.isTablet(this.getActivity())) {
                LinearLayout.LayoutParams paramsw2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                LinearLayout.LayoutParams paramsw1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 85);
            }
        } else {
            if (!VHService.isTablet(this.getActivity())) {
                LinearLayout.LayoutParams paramsw2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 20);
            }

            // The listener only forwards to handleCancelButtonPress, which asks for confirmation
            // first; nothing is cancelled until the dialog's OK button is pressed.
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCancelButtonPress();
                }
            });
        }

        // createTable needs the holder as well as the list, because the total price view sits
        // outside the list and is filled there.
        this.createTable(viewHolder.orderItemLV, inflater, viewHolder);

        return rootView;
    }

    /**
     * Shows the confirmation dialog. The positive slot carries the "NO" label and only closes the
     * dialog; the negative slot carries the "OK" label and starts the cancel.
     */
    private void handleCancelButtonPress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(VHLanguageService.getInstance().stringForKey("BOOKING_DELETE_CONFIRM_MESSAGE"))
                .setPositiveButton(VHLanguageService.getInstance().stringForKey("NO"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setNegativeButton(VHLanguageService.getInstance().stringForKey("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The host activity is cast to MessageActivity, so this path works only
                        // while the fragment sits inside that activity.
                        MessageActivity activity = (MessageActivity) getActivity();
                        activity.showTransLoading("");
                        // Success reloads the activity's data through initWithOutShowingLoading,
                        // which takes over from the overlay shown just above. Failure only hides
                        // the overlay and logs the error object.
                        Block block = new Block() {
                            @Override
                            public void successBlock(Object newClient) {
                                activity.initWithOutShowingLoading();
                            }

                            @Override
                            public void failureBlock(Object errorString) {
                                activity.hideLoading();
                                VHService.log("Error!" + errorString);
                            }
                        };

                        // The cancel runs against the notification held by this fragment, and its
                        // outcome arrives through the Block above.
                        VHService.getInstance().cancelNotification(MessageDetailsFragment.this.mNotification, block);
                    }
                })
                .show();
    }

    //
    // Displaying a message
    //
    static class MsgDetailsViewHolder {
        /**
         * Holds the views of the message layout; the posted Runnable below reads its media layout
         * after layout has finished.
         */
        TextView dateTextView;
        TextView titleTextView;
        ImageView topImageView;
        LinearLayout mediaLinearLayout;
        TextView descTextView;
    }

    /**
     * Builds the message view: date, title and description texts, then a row of attachment
     * thumbnails inside a horizontal scroller.
     */
    private ViewGroup getViewGroupForMessage(LayoutInflater inflater, ViewGroup container) {
        // mContext is set here, before any attachment code runs, because both the posted Runnable
        // and the thumbnail click listeners use it.
        mContext = container.getContext();
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.msg_details_msg, null);

        MsgDetailsViewHolder viewHolder = new MsgDetailsViewHolder();

        viewHolder.dateTextView = (TextView) rootView.findViewById(R.id.txt_date);
        viewHolder.titleTextView = (TextView) rootView.findViewById(R.id.txt_title);
        viewHolder.topImageView = (ImageView) rootView.findViewById(R.id.im_top);
        viewHolder.descTextView = (TextView) rootView.findViewById(R.id.txt_desc);
        viewHolder.mediaLinearLayout = (LinearLayout) rootView.findViewById(R.id.media_layout);

        viewHolder.dateTextView.setText(VHDateService.getFormattedDateTimeString(mNotification.dateLastUpdated));
        viewHolder.titleTextView.setText(mNotification.shortText);
        viewHolder.descTextView.setText(mNotification.descText);

        // Align the texts
        int standardGrav = VHLanguageService.getInstance().getGravityAlignment();
        viewHolder.titleTextView.setGravity(standardGrav);
        viewHolder.dateTextView.setGravity(standardGrav);
        viewHolder.descTextView.setGravity(standardGrav);

        // With no attachments the media area is made INVISIBLE, which keeps its space in the
        // layout, unlike GONE.
        if (mNotification.notificationMessage.attachments.size() == 0) {
            viewHolder.mediaLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.linear_images_scroller);
            // The thumbnails are built in a posted Runnable because the scroller's height is known
            // only after layout; reading it here, right after inflation, would give 0 and so
            // produce zero-width tiles.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    final int scrollViewHeight = scrollView.getHeight();
                    // Each tile is as wide as the scroller is tall, so a 300 px tall scroller
                    // gives tiles 300 px wide that fill its height. The single LayoutParams object
                    // is shared by every tile.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(scrollViewHeight, LinearLayout.LayoutParams.MATCH_PARENT);
                    // The margins are raw pixels: 15 on the left and right, 30 on the top and
                    // bottom.
                    lp.setMargins(15, 30, 15, 30);

                    // iCount becomes each thumbnail's tag, so that a click can recover the
                    // thumbnail's index in the attachment list.
                    int iCount = 0;

                    for (URL url : mNotification.notificationMessage.attachments) {
                        final URL finalURL = url;
                        // Each pass of the loop stores the current attachment under the same key.
                        IntentHelper.addObjectForKey(finalURL, "KEY_URL");
                        // Each attachment becomes a MediaView container with an ImageView that
                        // fills it on both axes.
                        MediaView mediaView = new MediaView(mContext);
                        mediaView.setScaleType(ImageView.ScaleType.FIT_XY);
                        ImageView imageView = new ImageView(mContext);
                        AQuery aq = new AQuery(mContext);
                        ImageOptions options = new ImageOptions();
                        // AQuery fetches the image asynchronously, downscales it to a target width
                        // of 400, and keeps the download in its file cache.
                        options.targetWidth = 400;
                        options.fileCache = true;
                        VHService.log("loading attachment " + finalURL.toString());
                        aq.id(imageView).image(finalURL.toString(), options);

                        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        mediaView.addView(imageView, lp2);
                        viewHolder.mediaLinearLayout.addView(mediaView, lp);

                        // The tags run 0, 1, 2 and so on in attachment order, so a tag equals the
                        // attachment's position in the list.
                        imageView.setTag(iCount);
                        iCount++;

                        // A click stores the tapped index and the whole attachment list under
                        // their keys, and only then starts the media activity through
                        // VHIntentService.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int position = (Integer)view.getTag();
                                IntentHelper.addObjectForKey(position, "KEY_SELECTED_INDEX");
                                VHService.log("opening attachment " + mNotification.notificationMessage.attachments.get(position).toString());
                                IntentHelper.addObjectForKey(mNotification.notificationMessage.attachments, "KEY_URL_LIST");
                                VHIntentService.loadMediaActivity(mContext);
                            }
                        });
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Row model shared by groups and children: col1 is the left label and col2 the right value,
     * usually a price. It keeps Object's equals and hashCode, so as a HashMap key it matches by
     * identity only.
     */
    class ListData {
        /**
         * Setting isDivider to true makes getChildView draw the divider layout instead of the text
         * row.
         */
        boolean isDivider = false;
        String col1;
        String col2;
        String row2;
        public ListData(String _col1, String _col2, String _row2) {
            col1 = _col1;
            col2 = _col2;
            row2 = _row2;
        }
    }

    /**
     * Adapter over a list of group rows plus a map from each group row to its child rows. Lookups
     * must use the exact header instances from the group list, because the map keys compare by
     * identity.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<ListData> _listDataHeader;
        /**
         * This initial map is replaced by the constructor argument.
         */
        private HashMap<ListData, List<ListData>> _listDataChild =
                new HashMap<ListData, List<ListData>>();

        public ExpandableListAdapter(Context context, List<ListData> listDataHeader,
                                     HashMap<ListData, List<ListData>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        /**
         * Finds the child rows through the header object at groupPosition, then indexes them by
         * childPosition.
         */
        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        /**
         * Ids are plain positions and hasStableIds returns false, so the list view does not rely
         * on them across data changes.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final ListData childText = (ListData) getChild(groupPosition, childPosition);

            // Divider rows always inflate a fresh divider view and skip convertView, since a
            // recycled view may have the item layout instead.
            if (childText.isDivider) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.confirmation_list_divider, null);
            } else {

                // An item view is reused when one is given. Because a recycled view may come from
                // another row, both branches below set leftMargin explicitly.
                if (convertView == null) {
                    LayoutInflater infalInflater = (LayoutInflater) this._context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = infalInflater.inflate(R.layout.confirmation_list_item, null);
                }

                TextView txtListChild = (TextView) convertView
                        .findViewById(R.id.lblListItem);

                // Three leading tab characters mark a sub-row: they are stripped and the label
                // gets a 30 px left margin. For example, a selected item named Large is stored
                // with the tabs and shown as an indented "Large".
                if (childText.col1.contains("\t\t\t")) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) txtListChild.getLayoutParams();
                    p.leftMargin = 30;
                    txtListChild.setLayoutParams(p);
                    txtListChild.setText(childText.col1.replace("\t\t\t", ""));
                } else {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) txtListChild.getLayoutParams();
                    p.leftMargin = 0;
                    txtListChild.setLayoutParams(p);
                    txtListChild.setText(childText.col1);
                }

                TextView txtListChildPrice = (TextView) convertView
                        .findViewById(R.id.lblListItemPrice);

                txtListChildPrice.setText(childText.col2);

                // A row that has a value but no label shows the value in the light Aileron
                // typeface.
                if (childText.col1 == null && childText.col2 != null) {
                    txtListChildPrice.setTypeface(VHFontManager.aileronLight);
                }
            }

            return convertView;
        }

        /**
         * A header with no entry in the map, such as the delivery fee header, reports zero
         * children and so shows nothing when expanded.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            List<ListData> children = this._listDataChild.get(this._listDataHeader.get(groupPosition));

            return children != null ? children.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group rows show col1 as the label and col2 as the group price; a recycled view is
         * refilled on every call.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ListData headerTitle = (ListData) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.confirmation_list_group, null);
            }

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.lblListHeader);
            lblListHeader.setText(headerTitle.col1);

            TextView lblListHeaderPrice = (TextView) convertView
                    .findViewById(R.id.lblListHeaderPrice);
            lblListHeaderPrice.setText(headerTitle.col2);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Prepare the data set
     */
    private void createTable(ExpandableListView orderItemLV,
                             LayoutInflater inflater,
                             ReqDetailsViewHolder viewHolder) {

        // Builds one group per order item, then one "Order preferences" group if the request has
        // order options, then a childless delivery fee group if the request returns a delivery
        // string. Each group's col2 is its price in cents, formatted by VHCurrencyService, and the
        // group prices plus the delivery fee make up the total shown under the list.
        VHNotificationRequest request = mNotification.notificationRequest;
        // These loop counters are shared by all the option loops below.
        int m, n, i;

        VHService.log("createTable(...)");
        String col1, col2;

        ArrayList<ListData> listDataHeader = new ArrayList<ListData>();
        HashMap<ListData, List<ListData>> listDataChild =
                new HashMap<ListData, List<ListData>>();

        // The activity serves as the adapter's context for inflating rows.
        Context context = getActivity();

        LinearLayout.LayoutParams paramsw1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        paramsw1.setMargins(0, 50, 0, 50);

        // Running sum in cents over all groups, shown once every group has been added.
        int totalPrice = 0;

        for (VHNotificationOrderItem orderItem : request.notificationOrderItems) {
            int optionPrice;
            // The price of one item group: the item's base amount plus the amounts of its selected
            // option items.
            int price = 0;

            // The header is created first, and the same instance later serves as this group's key
            // in listDataChild.
            ListData header = new ListData(orderItem.getName(), null, null);
            listDataHeader.add(header);
            price += orderItem.amountInCents;

            List<ListData> childRows = new ArrayList<ListData>();
            // The first child repeats the item name. After the options are processed its col2
            // becomes the base amount, so the base price appears apart from the group total.
            childRows.add(new ListData(orderItem.getName(), null, null));

            for (i = 0; i < orderItem.options.size(); i++) {
                VHCatalogueOption option = orderItem.options.get(i);
                VHService.log("adding type=" + option.optionType);
                // Every option type adds display rows, but only the single and multiple selection
                // types add to the price.
                switch (option.optionType) {
                    // Selected items are collected first, so the option name row is added only
                    // when at least one item is selected. Example: A at 150 selected, B at 0
                    // selected and C at 200 not selected give rows for the option name, A with the
                    // formatted 150 and B with an empty value, and optionPrice ends at 150.
                    case VHSelectionTypeSingle:
                    case VHSelectionTypeMultiple:
                        List<ListData> selectedItemRows = new ArrayList<ListData>();
                        optionPrice = 0;
                        for (n = 0; n < option.optionItems.size(); n++) {
                            VHCatalogueOptionItem item = option.optionItems.get(n);
                            String n1, n2, n3;

                            if (item.isSelected) {
                                n1 = "\t\t\t" + item.getName();
                                optionPrice += item.amountInCents;
                                // A zero-priced selected item shows an empty value instead of a
                                // formatted zero.
                                n2 = item.amountInCents > 0 ? VHCurrencyService.getPriceString(item.amountInCents) : "";
                                n3 = null;
                                ListData tempChild = new ListData(n1, n2, n3);
                                selectedItemRows.add(tempChild);
                            }
                        }
                        if (selectedItemRows.size() > 0) {
                            ListData tempChild = new ListData(option.getName(), null, null);
                            childRows.add(tempChild);
                            childRows.addAll(selectedItemRows);
                        }
                        price += optionPrice;
                        break;
                    // The text option types add a row only when the entered text is non-empty.
                    case VHSelectionTypeTextInput:
                        if (option.text.length() > 0) {
                            ListData tempChild = new ListData(option.getName(), option.text, null);
                            childRows.add(tempChild);
                        }
                        break;
                    case VHSelectionTypeTextInputSingleLine:
                        if (option.text.length() > 0) {
                            ListData tempChild = new ListData(option.getName(), option.text, null);
                            childRows.add(tempChild);
                        }
                        break;
                    // A form always adds its name row, then one indented row for each answer with
                    // non-empty text, so a form with no answers still shows its title.
                    case VHSelectionTypeTextInputForm:
                        ListData tempChild = new ListData(option.getName(), null, null);
                        childRows.add(tempChild);

                        for (m = 0; m < option.optionItems.size(); m++) {
                            VHCatalogueOptionItem answer = option.optionItems.get(m);
                            if (answer.text != null && answer.text.length() > 0) {
                                col1 = "\t\t\t" + answer.getName();
                                col2 = answer.text;
                                tempChild = new ListData(col1, col2, null);
                                childRows.add(tempChild);
                            }
                        }
                        break;
                    // The Date, Time and DateTime types show the option's stamp in the matching
                    // VHDateService format.
                    case VHSelectionTypeDate:
                        String dateString = VHDateService.getFormattedDateString(option.dateTimeStamp);
                        tempChild = new ListData(option.getName(), dateString, null);
                        childRows.add(tempChild);
                        break;
                    case VHSelectionTypeTime:
                        String timeString = VHDateService.getFormattedTimeString(option.dateTimeStamp);
                        tempChild = new ListData(option.getName(), timeString, null);
                        childRows.add(tempChild);
                        break;
                    case VHSelectionTypeDateTime:
                        String dateTimeString = VHDateService.getFormattedDateTimeString(option.dateTimeStamp);
                        tempChild = new ListData(option.getName(), dateTimeString, null);
                        childRows.add(tempChild);
                        break;
                    // Shows the localized "when ready" text when formatting returns null or an
                    // empty string, or when the stamp falls on 1 January of year 1. Otherwise it
                    // shows the formatted date and time.
                    case VHSelectionTypeDateTimeOrNow:
                        Date stamp = option.dateTimeStamp;
                        String dateTimeOrNowString = VHDateService.getFormattedDateTimeString(stamp);
                        VHService.log("got dateTimeOrNowString" + dateTimeOrNowString);
                        if (dateTimeOrNowString != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(stamp);
                            VHService.log("got here 3 " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR));
                            if (dateTimeOrNowString.length() == 0 || (calendar.get(Calendar.MONTH) == Calendar.JANUARY && calendar.get(Calendar.DAY_OF_MONTH) == 1 && calendar.get(Calendar.YEAR) == 1)) {
                                tempChild = new ListData(option.getName(), VHLanguageService.getInstance().stringForKey("BOOKING_DELIVERY_WHEN_READY"), null);
                                childRows.add(tempChild);
                            } else {
                                tempChild = new ListData(option.getName(), dateTimeOrNowString, null);
                                childRows.add(tempChild);
                            }
                        } else {
                            tempChild = new ListData(option.getName(), VHLanguageService.getInstance().stringForKey("BOOKING_DELIVERY_WHEN_READY"), null);
                            childRows.add(tempChild);
                        }
                        break;
                    // The stepper value is shown as its decimal string.
                    case VHSelectionTypeNumericStepper:
                        tempChild = new ListData(option.getName(), "" + option.stepperValue, null);
                        childRows.add(tempChild);
                        break;
                    default:
                        break;
                }
            }

            // Example: a base amount of 500 plus selected options of 150 makes the header show the
            // formatted 650, while the first child row shows the formatted 500.
            header.col2 = VHCurrencyService.getPriceString(price);

            totalPrice += price;

            ListData tempChild = childRows.get(0);
            tempChild.col2 = VHCurrencyService.getPriceString(orderItem.amountInCents);

            // Keyed by the header instance added to listDataHeader above, which the adapter later
            // looks up by identity.
            listDataChild.put(header, childRows);
        }

        // Order options form one extra group built with the same rules for each type. It has no
        // leading name row and no base amount, so its price is only the sum of its selected option
        // items.
        if (request.orderOptions != null && request.orderOptions.size() > 0) {
            int price = 0;

            // The label is a fixed string rather than one looked up through the language service.
            ListData header = new ListData("Order preferences", null, null);
            listDataHeader.add(header);

            List<ListData> childRows = new ArrayList<ListData>();

            for (i = 0; i < request.orderOptions.size(); i++) {
                // Reset for each option and added to the group price after the switch, so only the
                // selection types change it.
                int optionPrice = 0;
                VHCatalogueOption option = request.orderOptions.get(i);
                VHService.log("adding type=" + option.optionType);
                switch (option.optionType) {
                    case VHSelectionTypeSingle:
                    case VHSelectionTypeMultiple:
                        List<ListData> selectedItemRows = new ArrayList<ListData>();

                        for (n = 0; n < option.optionItems.size(); n++) {
                            VHCatalogueOptionItem item = option.optionItems.get(n);
                            String n1, n2, n3;

                            if (item.isSelected) {
                                n1 = "\t\t\t" + item.getName();
                                optionPrice += item.amountInCents;
                                n2 = item.amountInCents > 0 ? VHCurrencyService.getPriceString(item.amountInCents) : "";
                                n3 = null;
                                ListData tempChild = new ListData(n1, n2, n3);
                                selectedItemRows.add(tempChild);
                            }
                        }
                        if (selectedItemRows.size() > 0) {
                            ListData tempChild = new ListData(option.getName(), null, null);
                            childRows.add(tempChild);
                            childRows.addAll(selectedItemRows);
                        }
                        price += optionPrice;
                        break;
                    case VHSelectionTypeTextInput:
                        if (option.text.length() > 0) {
                            ListData tempChild = new ListData(option.getName(), option.text, null);
                            childRows.add(tempChild);
                        }
                        break;
                    case VHSelectionTypeTextInputSingleLine:
                        VHService.log("found single in orderpref " + option.text);
                        VHService.log("found single in orderpref " + option.optionValue);
                        if (option.text.length() > 0) {
                            ListData tempChild = new ListData(option.getName(), option.text, null);
                            childRows.add(tempChild);
                        }
                        break;
                    case VHSelectionTypeTextInputForm:
                        ListData tempChild = new ListData(option.getName(), null, null);
                        childRows.add(tempChild);

                        for (m = 0; m < option.optionItems.size(); m++) {
                            VHCatalogueOptionItem answer = option.optionItems.get(m);
                            VHService.log("form name=" + answer.getName() + "." + option.optionValue + "." + option.text + "." + answer.optionValue + "." + answer.toString());
                            if (answer.text != null && answer.text.length() > 0) {
                                col1 = "\t\t\t" + answer.getName();
                                col2 = answer.text;
                                tempChild = new ListData(col1, col2, null);
                                childRows.add(tempChild);
                            }
                        }
                        break;
                    case VHSelectionTypeDate:
                        String dateString = VHDateService.getFormattedDateString(option.dateTimeStamp);
                        tempChild = new ListData(option.getName(), dateString, null);
                        childRows.add(tempChild);
                        break;
                    case VHSelectionTypeTime:
                        String timeString = VHDateService.getFormattedTimeString(option.dateTimeStamp);
                        tempChild = new ListData(option.getName(), timeString, null);
                        childRows.add(tempChild);
                        break;
                    case VHSelectionTypeDateTime:
                        String dateTimeString = VHDateService.getFormattedDateTimeString(option.dateTimeStamp);
                        tempChild = new ListData(option.getName(), dateTimeString, null);
                        childRows.add(tempChild);
                        break;
                    case VHSelectionTypeDateTimeOrNow:
                        Date stamp = option.dateTimeStamp;
                        String dateTimeOrNowString = VHDateService.getFormattedDateTimeString(stamp);
                        VHService.log("got here 1 " + option.dateTimeStamp + " aaa " + option.optionValue);
                        if (dateTimeOrNowString != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(stamp);
                            VHService.log("got here 2");
                            if (dateTimeOrNowString.length() == 0 || (calendar.get(Calendar.MONTH) == Calendar.JANUARY && calendar.get(Calendar.DAY_OF_MONTH) == 1 && calendar.get(Calendar.YEAR) == 1)) {
                                tempChild = new ListData(option.getName(), VHLanguageService.getInstance().stringForKey("BOOKING_DELIVERY_WHEN_READY"), null);
                                childRows.add(tempChild);
                            } else {
                                VHService.log("got here 3 " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR));
                                tempChild = new ListData(option.getName(), dateTimeOrNowString, null);
                                childRows.add(tempChild);
                            }
                        } else {
                            tempChild = new ListData(option.getName(), VHLanguageService.getInstance().stringForKey("BOOKING_DELIVERY_WHEN_READY"), null);
                            childRows.add(tempChild);
                        }
                        break;
                    case VHSelectionTypeNumericStepper:
                        tempChild = new ListData(option.getName(), "" + option.stepperValue, null);
                        childRows.add(tempChild);
                        break;
                    default:
                        break;
                }
            }

            totalPrice += price;

            header.col2 = VHCurrencyService.getPriceString(price);

            listDataChild.put(header, childRows);
        }

        // The delivery header gets no child rows. Its amount is added to the total from
        // deliveryFee, while the header shows the request's delivery string.
        String deliveryString = mNotification.notificationRequest.stringForDeliveryFee();
        if (deliveryString != null) {
            ListData header = new ListData(VHLanguageService.getInstance().stringForKey("DELIVERY_FEE"), deliveryString, null);
            listDataHeader.add(header);
            totalPrice += mNotification.notificationRequest.deliveryFee;
        }

        // The total line is the localized label, a space, and the formatted total in cents.
        viewHolder.totalPriceTextView.setText(VHLanguageService.getInstance().stringForKey("BOOKING_TOTAL_PRICE") + " " + VHCurrencyService.getPriceString(totalPrice));

        // The header list and the child map must share the same header instances, since the
        // adapter finds children by identity.
        ExpandableListAdapter listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);

        // setting list adapter
        orderItemLV.setAdapter(listAdapter);
    }

    /**
     * Stores the notification that onCreateView and every builder method read; call it before the
     * fragment's view is created.
     */
    public void setupWithNotification(VHNotification aNot) {
        mNotification = aNot;
    }
}
