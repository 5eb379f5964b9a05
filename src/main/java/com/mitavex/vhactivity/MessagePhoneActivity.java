package com.mitavex.vhactivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavex.fragments.MessageDetailsFragment;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;

import java.util.ArrayList;

/**
 * This controller class implements messages view when application running on phone
 * "main" helper method is {@code initMsgList()}
 */
public class MessagePhoneActivity extends MessageActivity {

    /**
     * Pager view which displays message details allow to swip between them
     */
    private ViewPager mPager;
    /**
     * Pager adapter that provides the pages to the view pager widget.
     * this adapter use {@code MessageDetailsFragment} as page holder
     */
    private PagerAdapter mPagerAdapter;
    /* on phone mode when on desails mode list is hidden and we need to know if this is details mode */
    boolean isDetailsModeActive = false;
    /**
     * List view which sits on the left side of the UI. Holds all messages
     */
    private ListView mListView;
    /**
     * List Adapter to bind messages to list view
     */
    private MsgListAdapter mListAdapter;
    /**
     * LinearLayout that holds list view
     */
    private LinearLayout mListHolder;
    /**
     * Notification array that is being used to populate list for this presentations
     */
    private ArrayList<VHNotification> mNotifications = new ArrayList<VHNotification>();

    private boolean isMenuCreated = false;

    /**
     * Sets the layout and a loading overlay before any data arrives. If the hotel definition is
     * not loaded yet, the configuration is loaded first. Otherwise notifications are fetched right
     * away.
     */
    @Override
    public void init() {
    	VHService.log("MessagePhoneActivity::init()");
        setContentView(R.layout.activity_message);
        showTransLoading("");
        if (VHService.getInstance().hotelDefinition == null) {
            loadInitConfigurations();
        } else {
            fetchNotifications();
        }
    }

    /**
     * Initialize application and download all necessary data from backend server
     * not showing loading view
     */
    @Override
    public void initWithOutShowingLoading() {
        if (VHService.getInstance().hotelDefinition == null) {
            loadInitConfigurations();
        } else {
            fetchNotifications();
        }
    }

    /**
     * This is the main starter method of this class
     * this method is called to ask VH service to provide notifications.
     * Result of this call is in the success block. when notifications
     * arrived {@code initMsgList} is called to setup layout and activity.
     */
    @Override
    protected void fetchNotifications() {
    	VHService.log("MessagePhoneActivity::fetchNotifications()");
        VHService.getInstance().fetchNotifications(new Block() {

            // Both adapters read mNotifications on every call, so the list has to be replaced
            // before initMsgList builds them.
            @Override
            public void successBlock(Object object) {
                mNotifications = (ArrayList<VHNotification>) object;
                initMsgList();
            }

            @Override
            public void failureBlock(Object object) {
                VHService.log("Error in MessagePhoneActivity fetch Notifications: " + object);
                // This leaves the activity only while isDetailsModeActive is false. In details
                // mode it just slides the list back in.
                onBackPressed(); // such error is considered irrecoverable for UI so we return
            }
        });
    }

    /**
     * default implementation of on create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Send to analytics
        VHService.getInstance().sendScreen("Messages");
    }

    /**
     * Counts notifications whose isRead is false. An empty list gives 0. For example, 5 messages
     * with 2 read gives 3.
     */
    private int numberOfUnreadMessages() {
        int r = 0;
        for (VHNotification n : mNotifications) {
            if (!n.isRead) {
                r++;
            }
        }
        // number of unread messages
        return r;
    }

    /**
     * After fetching messages from the server
     * this function called to draw layout and initialize view
     */
    private void initMsgList() {
    	VHService.log("MessagePhoneActivity:initMsgList()");
        // Inflates the layout again so every view looked up below comes from the same, fresh
        // hierarchy each time notifications arrive.
        setContentView(R.layout.activity_message);

        TextView title = (TextView) findViewById(R.id.title);
        TextView subTitle = (TextView) findViewById(R.id.subtitle);
        if (VHService.getInstance().getCurrentUser() != null) {
            title.setText(VHService.getInstance().getCurrentUser().contactName);
        }
        // "%i" in the localized string is replaced by the unread count, so 3 unread turns "%i"
        // into "3". A string without "%i" is shown unchanged.
        subTitle.setText(VHLanguageService.getInstance().stringForKey("NOTIFICATION_SLIDER_MESSAGE").replace("%i", numberOfUnreadMessages() + ""));
        VHLanguageService.getInstance().setRtlForTextView(subTitle, true);

        mListHolder = (LinearLayout) findViewById(R.id.msg_list_holder);
        mListView = (ListView) findViewById(R.id.msg_list);
        mListAdapter = new MsgListAdapter(this);
        mListView.setAdapter(mListAdapter);
        mPager = (ViewPager) findViewById(R.id.msg_pager);

        // The pager starts one screen width to the right, off screen, so only the list is visible.
        // Details mode slides it to 0.
        mPager.setTranslationX(VHService.getScreenWidthInPixels(this));

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        VHService.log("MessagePhoneActivity:initMsgList() a1");
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Keeps the list highlight in step with the swiped page. It also marks that page's
                // notification as read.
                mListAdapter.setSelectedItem(i);
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Ignore this message
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Ignore this message
            }
        });
        VHService.log("MessagePhoneActivity:initMsgList() a2");
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VHService.log("mListView onItemClick(...) position=" + position);
                mPager.setCurrentItem(position);
                if (position == 0) {
                    // select first item (it will not trigger onPageSelected callback)
                    mListAdapter.setSelectedItem(position);
                    mListAdapter.notifyDataSetChanged();
                }
                // Back press checks this flag to decide between sliding the list back in and
                // leaving the activity.
                isDetailsModeActive = true;

                // animate out list holder
                ObjectAnimator listAnimator = ObjectAnimator.ofFloat(mListHolder, "translationX", -mListHolder.getWidth());
                // The list moves left by its own width while the pager moves to 0. onBackPressed
                // reverses both moves.
                listAnimator.start();

                // animate in details
                ObjectAnimator pagerAnimator = ObjectAnimator.ofFloat(mPager, "translationX", 0);
                pagerAnimator.start();

                actionBarHelper.setTitle(VHLanguageService.getInstance().stringForKey("USER_MENU_MESSAGES"));

            }
        });

        hideLoading();

        VHService.log("MessagePhoneActivity:initMsgList() a3");

        // check if notification Id was forwarded to this activity.
        isDetailsModeActive = false;
        actionBarHelper.setTitle(VHLanguageService.getInstance().stringForKey("USER_MENU_MESSAGES"));
        // An "Id" extra opens that notification's details directly. It matches on getId equality
        // and stops at the first match. With no match, the list stays shown.
        String id = getIntent().getStringExtra("Id");

        if (id != null) {
            for (int i = 0; i < mNotifications.size(); i++) {
                VHNotification n = mNotifications.get(i);
                if (n.getId().equals(id)) {
                    mPager.setCurrentItem(i);
                    if (i == 0) {
                        // select first item (it will not trigger onPageSelected callback)
                        mListAdapter.setSelectedItem(i);
                        mListAdapter.notifyDataSetChanged();
                    }
                    isDetailsModeActive = true;

                    // animate out list holder
                    ObjectAnimator listAnimator = ObjectAnimator.ofFloat(mListHolder, "translationX", -mListHolder.getWidth());
                    listAnimator.start();

                    // animate in details
                    ObjectAnimator pagerAnimator = ObjectAnimator.ofFloat(mPager, "translationX", 0);
                    pagerAnimator.start();
                    actionBarHelper.setTitle(VHLanguageService.getInstance().stringForKey("USER_MENU_MESSAGES"));

                    break;
                }
            }
        }
        VHService.log("MessagePhoneActivity:initMsgList() a6");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * What to do when back button is pressed or action bar arrow
     */
    @Override
    public void onBackPressed() {
        if (isDetailsModeActive) {
            // The flag is cleared first, so the next back press leaves the activity.
            isDetailsModeActive = false;

            // animate in list holder
            ObjectAnimator listAnimator = ObjectAnimator.ofFloat(mListHolder, "translationX", 0);
            listAnimator.start();

            // animate out details
            ObjectAnimator pagerAnimator = ObjectAnimator.ofFloat(mPager, "translationX", mPager.getWidth());
            // The pager slides out by its own width, while initMsgList offsets it by the screen
            // width.
            pagerAnimator.start();
        } else {
            // Only reached in list mode.
            super.onBackPressed();
        }

    }

    /**
     * Adapter that helps to bind List data to {@link ListView}
     */
    private class MsgListAdapter extends BaseAdapter {

        private Context mContext;

        private int selectedItemPosition = -1;

        public MsgListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Stores the position used for the row highlight. The position must be a valid index into
         * mNotifications. The read flag is set locally before the server call so the row repaints
         * in the regular font at once. The request is sent only for unread messages, so selecting
         * a read message again sends nothing.
         */
        public void setSelectedItem(int position) {
            selectedItemPosition = position;
            final VHNotification notification = mNotifications.get(position);
            if (!notification.isRead) {
                // repaint
                notification.isRead = true;
                mListAdapter.notifyDataSetChanged();
                // mark as read on server
                VHService.getInstance().markNotificationAsRead(notification, new Block() {
                    @Override
                    public void successBlock(Object object) {
                        // On success the unread count in the subtitle is recomputed. The
                        // subscription check runs only when the app is not the lite application.
                        // On failure the local read flag stays true and the error is only logged.
                        notification.isRead = true;
                        mListAdapter.notifyDataSetChanged();
                        TextView subTitle = (TextView) findViewById(R.id.subtitle);
                        subTitle.setText(VHLanguageService.getInstance().stringForKey("NOTIFICATION_SLIDER_MESSAGE").replace("%i", numberOfUnreadMessages() + ""));
                        VHLanguageService.getInstance().setRtlForTextView(subTitle, true);
                        if (!VHService.isLiteApplication) {
                            VHSubscriptionService.getInstance().checkNotifications();
                        }
                    }

                    @Override
                    public void failureBlock(Object object) {
                        VHService.log("Error in MessagePhoneActivity. Trying to set a message to READ." + object.toString());
                    }
                });
            }

        }

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgViewHolder viewHolder;
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.msg_list_row, null);
                viewHolder = new MsgViewHolder();
                viewHolder.bgLayout = (LinearLayout) convertView
                        .findViewById(R.id.bg_linearlayout);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
                viewHolder.rightImageView = (ImageView) convertView.findViewById(R.id.im_right_icon);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (MsgViewHolder) convertView.getTag();
            }
            VHNotification notification = mNotifications.get(position);
            viewHolder.titleTextView.setText(notification.shortText);
            viewHolder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

            String formDate = VHDateService.getFormattedDateTimeString(notification.dateLastUpdated);
            viewHolder.subTitleTextView.setText(formDate);
            // Rows are recycled, so every branch sets both the activated state and the typeface.
            // Unread rows are bold and never activated, even when selected. Read rows are
            // activated only at the selected position.
            if (notification.isRead) {
                if (position == selectedItemPosition) {

                    convertView.setActivated(true);
                    viewHolder.titleTextView.setTypeface(VHFontManager.aileronRegular);

                } else {
                    convertView.setActivated(false);
                    viewHolder.titleTextView.setTypeface(VHFontManager.aileronRegular);
                }
            } else {
                convertView.setActivated(false);
                viewHolder.titleTextView.setTypeface(VHFontManager.aileronBold);
            }

            // Uses the request's own icon when there is one, otherwise the default messages
            // drawable.
            if (notification.notificationRequest != null) {
                viewHolder.rightImageView.setBackgroundResource(notification.notificationRequest.imageForNotification());
            } else {
                viewHolder.rightImageView.setBackgroundResource(R.drawable.hotel_profile_messages);
            }
            // return the view populated with data
            return convertView;
        }
    }

    /**
     * Id pattern holder to speed painting list view
     */
    static class MsgViewHolder {
        LinearLayout bgLayout;
        TextView titleTextView;
        ImageView rightImageView;
        TextView subTitleTextView;
    }

    /**
     * Creates a new details fragment for each page. Page indices match list row indices one to
     * one, since both adapters count mNotifications.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MessageDetailsFragment f = new MessageDetailsFragment();

            f.setupWithNotification(mNotifications.get(position));

            return f;
        }


        @Override
        public int getCount() {
            return mNotifications.size();
        }
    }


}
