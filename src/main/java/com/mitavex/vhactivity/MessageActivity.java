/*
 * Shows the notifications as a list beside a pager of detail pages, both backed by one shared
 * list. onCreate runs init, which hides the content under a loading overlay, then either loads the
 * settings and the user first or fetches the notifications straight away; a failure anywhere in
 * that chain closes the screen. When the notifications arrive, initMsgList builds the list and
 * pager adapters over the same list, so row i and page i are the same notification, and links them
 * so a choice in one moves the other. Selecting a notification marks it read locally and on the
 * server, and each row's style shows whether it is read, unread or selected.
 */
package com.mitavex.vhactivity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.FixedSpeedScroller;
import com.mitavex.fragments.MessageDetailsFragment;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.lang.reflect.Field;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Relies on the base class for showTransLoading and hideLoading, which bracket the loading in this
 * screen.
 */
public class MessageActivity extends VHActivityWithHeaderFooter {

    private ListView mListView;
    private MsgListAdapter mListAdapter;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Put in place of the pager's own scroller by reflection in initMsgList, so a list click or an
     * intent id can set a duration of 1 for an instant page change.
     */
    FixedSpeedScroller pageScroller = null;
    /**
     * Shared by both adapters, which read this field on every call. fetchNotifications clears it
     * and then swaps in the list the service returns, so after the swap the adapters see the new
     * list.
     */
    private ArrayList<VHNotification> mNotifications = new ArrayList<VHNotification>();


    /**
     * True when init has hidden the content layout, so initMsgList fades it back in.
     * initWithOutShowingLoading sets it false and leaves the alpha alone.
     */
    private boolean needstoFadeIn;


    /**
     * Called from onCreate. Hides the content at alpha 0 under a loading overlay before any fetch,
     * then picks the path. Without a hotel definition, the settings and the user load first, and
     * that chain ends in fetchNotifications; otherwise the notifications are fetched at once.
     */
    public void init() {

        VHService.log("MessageActivity::init()");
        setContentView(R.layout.activity_message);

        VHPage page = VHService.getInstance().getPageWithKey(VHService.KEY_HOME_PAGE);
        if(page != null) {
            // The background loads only when the home page has an image and this layout has the
            // view. The image is kept in the memory and file caches and scaled to the view's
            // current width.
            if(page.contentImageUrl() != null &&
                    findViewById(R.id.im_menu_bg) != null ) {
                AQuery aq = new AQuery(this);
                ImageOptions options = new ImageOptions();
                options.memCache = true;
                options.fileCache = true;
                options.targetWidth = findViewById(R.id.im_menu_bg).getWidth();
                aq.id(R.id.im_menu_bg).image(page.contentImageUrl(), options);
            }
        }
        showTransLoading("");

        LinearLayout l = (LinearLayout) findViewById(R.id.linear_layout);
        l.setAlpha(0);
        needstoFadeIn = true;

        if (VHService.getInstance().hotelDefinition == null) {
            loadInitConfigurations();
        } else {
            fetchNotifications();
        }
    }


    /**
     * Takes the same path as init but shows no loading overlay and runs no fade, so the content's
     * alpha stays as it is.
     */
    public void initWithOutShowingLoading(){

        needstoFadeIn = false;
        if (VHService.getInstance().hotelDefinition == null) {
            loadInitConfigurations();
        } else {
            fetchNotifications();

        }
    }

    protected void fetchNotifications() {
        // Empties the list before the request. On success the field is replaced, not refilled, by
        // the service's list, and initMsgList rebuilds both adapters over it; a failure closes the
        // screen.
        mNotifications.removeAll(mNotifications);
        VHService.log("MessageActivity::fetchNotifications()");
        VHService.getInstance().fetchNotifications(new Block() {
            @Override
            public void successBlock(Object data) {
                mNotifications = (ArrayList) data;
                initMsgList();
            }

            @Override
            public void failureBlock(Object data) {
                VHService.log("Error in MessageActivity fetch Notifications: " + data);
                MessageActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Loads the settings from the definition URL, then runs fetchUser, which goes on to
     * fetchNotifications. isUpdating is reset on both outcomes, but only after fetchUser has
     * started or exceptionHandler has run.
     */
    protected void loadInitConfigurations() {

        showTransLoading("");

        VHService.log("LocalConfiguration.DEFINITION_URL=" + LocalConfiguration.getDefinitionURL());

        SourceSelection.getHotelSettingsFromDefUrl(LocalConfiguration.getDefinitionURL(), new Block() {

            @Override
            public void successBlock(Object data) {
                fetchUser();
                VHService.getInstance().isUpdating = false;

            }

            @Override
            public void failureBlock(Object data) {
                exceptionHandler(data);
                VHService.getInstance().isUpdating = false;
            }
        });

    }



    /**
     * Needs the hotel definition that loadInitConfigurations sets. Without it, or when the user
     * fetch fails, exceptionHandler closes the screen; on success the user is only logged before
     * the notifications are fetched.
     */
    protected void fetchUser()
    {
        VHService.log("MessageActivity::fetchUser()");
        if(VHService.getInstance().hotelDefinition != null )
        {
            VHService.getInstance().fetchUser(new Block()
            {

                @Override
                public void successBlock(Object data) {
                    VHUser user = (VHUser) data;
                    VHService.log("VHUSer name: " + user.contactName);
                    fetchNotifications();
                }

                @Override
                public void failureBlock(Object data) {
                    VHService.logE("Error Retrieving user info in welcomePageLoaded::MessageActivity", null);
                    exceptionHandler(data);
                }
            });}
        else
        {
            VHService.log("HotelDefinition is Null in MessageActivity!!!!!!!!!!!!!!!!!!!!!!!!");
            exceptionHandler("");
        }
    }


    /**
     * Logs the value and closes the screen, as a failed fetch of the notifications does. It is
     * protected, so subclasses can override it.
     */
    protected void exceptionHandler(Object data) {
        VHService.log("exceptionHandler " + data);
        onBackPressed();

    }




    /**
     * Reports the screen view as Messages, then starts loading through init.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VHService.getInstance().sendScreen("Messages");
        init();
    }



    /**
     * Runs after each successful fetch. Both adapters size themselves from mNotifications, so list
     * row i and pager page i show the same notification.
     */
    private void initMsgList() {
        mListView = (ListView) findViewById(R.id.msg_list);
        mListAdapter = new MsgListAdapter(MessageActivity.this);
        mListView.setAdapter(mListAdapter);

        mPager = (ViewPager) findViewById(R.id.msg_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        try {
            // ViewPager keeps its scroller in the private field mScroller, and putting a
            // FixedSpeedScroller there lets the paging speed be set. If the field is missing or
            // can't be written, the exception is ignored and the pager keeps its own scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            pageScroller = new FixedSpeedScroller(mPager.getContext());
            mScroller.set(mPager, pageScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignoredException) {
        }


        // we need to defer this logic until after the ListView is drawn so wire it into a callback:
        mListView.setVisibility(ListView.INVISIBLE);
        mListView.post(new Runnable() {
            public void run() {
                // Offset that puts a selected row near the middle of the list. With a list 800 px
                // high, 800 * 0.5 - 75 = 325 px from the top. It needs the measured height, which
                // is why it is computed inside post.
                final int scrollOffsetFromTop = (int) (mListView.getHeight() * 0.5f - 75);

                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // A page change, by swipe or by setCurrentItem, selects the matching row,
                        // which marks it read, and then scrolls that row toward the middle.
                        mListAdapter.setSelectedItem(position);
                        mListAdapter.notifyDataSetChanged();
                        mListView.smoothScrollToPositionFromTop(position, scrollOffsetFromTop);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        pageScroller.disableCustomAnimation(); // Let this be handled by default implementation
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        pageScroller.setDuration(1); // This way the paging is instantaneous
                        // This fires onPageSelected, which selects the row, except when the item
                        // is already current.
                        mPager.setCurrentItem(position);
                        if (position == 0) // first message is auto selected
                        {
                            // ViewPager fires no onPageSelected when the requested item is already
                            // current, and the pager starts on item 0. A click on row 0 must
                            // therefore be selected by hand.
                            mListAdapter.setSelectedItem(position);
                            mListAdapter.notifyDataSetChanged();
                        }


                    }
                });

                // With no notifications a dialog shows instead of the list; otherwise the intent
                // extras decide the starting item.
                if (mListAdapter.getCount() > 0) {
                    mListView.setVisibility(ListView.VISIBLE);

                    Bundle extras = getIntent().getExtras();
                    // When the intent has no extras, none of this runs, so no row is selected or
                    // marked read here.
                    if (extras != null) {
                        // An Id extra jumps to the notification with that id. If no id matches,
                        // the pager stays on item 0 and no row is selected.
                        String inputId = extras.getString("Id");
                        if (inputId != null) {
                            for (int i = 0; i < mNotifications.size(); i++) {
                                VHNotification notification = mNotifications.get(i);
                                if (notification.getId().equals(inputId)) {

                                    pageScroller.setDuration(1);
                                    mPager.setCurrentItem(i);

                                    // Same case as a click on row 0: item 0 is already current, so
                                    // no page event comes.
                                    if (i == 0) {
                                        mListAdapter.setSelectedItem(i);
                                        mListAdapter.notifyDataSetChanged();
                                    }
                                    break;
                                }
                            }
                        } else {
                            // With extras but no Id, a simulated click on row 0 runs the click
                            // listener, which pages to 0 and selects it. The setSelectedItem call
                            // after it sends no second request, because the item is already marked
                            // read.
                            mListView.performItemClick(mListAdapter.getView(0, null, null), 0, 0);
                            mListAdapter.setSelectedItem(0);
                        }
                    }
                } else {
                    // The dialog's OK button closes the screen, since there is nothing to show.
                    mListView.setVisibility(ListView.INVISIBLE);

                    // display alert dialog box
                    new AlertDialog.Builder(MessageActivity.this).setTitle("Messages")
                            .setMessage("There are no messages.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            })
                            .show();
                }

                // Reached on both branches, so the overlay goes away even when the empty dialog
                // shows. The fade animates alpha from the 0 set in init up to 1.
                hideLoading();
                LinearLayout l = (LinearLayout) findViewById(R.id.linear_layout);

                if(needstoFadeIn){
                    ObjectAnimator animation = ObjectAnimator.ofFloat(l, "alpha", 1f);
                    animation.start();
                }
            }


        });

    }

    /**
     * Row adapter over mNotifications. It also tracks which row is selected and marks
     * notifications read.
     */
    private class MsgListAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Starts at 0 and changes only through setSelectedItem; getView compares each row's
         * position with it.
         */
        private int selectedItemPosition;

        public MsgListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Marks the item read locally at once and refreshes the rows before telling the server, so
         * the bold style goes away without waiting. The flag is not set back on failure, so after
         * a failed request the item still shows as read here. itemPos must be a valid index into
         * mNotifications.
         */
        public void setSelectedItem(int itemPos) {
            selectedItemPosition = itemPos;

            final VHNotification notification = mNotifications.get(itemPos);
            if (!notification.isRead) {
                notification.isRead = true;
                mListAdapter.notifyDataSetChanged();
                VHService.getInstance().markNotificationAsRead(notification, new Block() {
                    @Override
                    public void successBlock(Object data) {
                        // update list to reflect that it's read
                        notification.isRead = true;
                        mListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failureBlock(Object data) {
                        // error occured marking notification as read
                        // we'll allow the user to continue
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        /**
         * The shown code reads rows by position from mNotifications, not through getItem or ids;
         * every id is 0.
         */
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
            MsgViewHolder holder;

            // A row is inflated only when no recycled view is given. Inflation goes through a
            // Calligraphy-wrapped context so its fonts apply, and the found views are kept in a
            // holder on the tag; recycled rows reuse that holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(CalligraphyContextWrapper.wrap(mContext));
                convertView = inflater.inflate(R.layout.msg_list_row, parent, false);
                holder = new MsgViewHolder();

                holder.bgLayout = (RelativeLayout) convertView.findViewById(R.id.bg_relativelayout);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.title);
                holder.subTitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);

            } else {
                holder = (MsgViewHolder) convertView.getTag();
            }

            final VHNotification notification = mNotifications.get(position);

            holder.titleTextView.setText(notification.shortText);
            holder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

            String dateString = VHDateService.getFormattedDateTimeString(notification.dateLastUpdated);
            holder.subTitleTextView.setText(dateString);
            
          // There are three styles. A read, selected row is activated with white text; a read row
          // that isn't selected is black and regular; an unread row is black and bold and is never
          // activated. Every branch sets every property, because a recycled row still carries the
          // style of the row it last showed.
          if (notification.isRead) {
              if (position == selectedItemPosition) {
                  convertView.setActivated(true);
                  holder.titleTextView.setTextColor(getResources().getColor(R.color.text_white));
                  holder.subTitleTextView.setTextColor(getResources().getColor(R.color.text_white));
                  holder.titleTextView.setTypeface(VHFontManager.aileronRegular);
              } else {
                  convertView.setActivated(false);
                  holder.titleTextView.setTextColor(getResources().getColor(R.color.text_black));
                  holder.subTitleTextView.setTextColor(getResources().getColor(R.color.text_black));
                  holder.titleTextView.setTypeface(VHFontManager.aileronRegular);
              }

          } else {
              convertView.setActivated(false);
              holder.titleTextView.setTextColor(getResources().getColor(R.color.text_black));
              holder.subTitleTextView.setTextColor(getResources().getColor(R.color.text_black));
              holder.titleTextView.setTypeface(VHFontManager.aileronBold);
          }

            return convertView;
        }


    }

    /**
     * Creates a new detail fragment each time the pager asks for a position, set up with the
     * notification at that index.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MessageDetailsFragment fragment = new MessageDetailsFragment();
            fragment.setupWithNotification(mNotifications.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return mNotifications.size();
        }
    }

    /**
     * Row views kept on each row's tag, so a recycled row skips findViewById.
     */
    static class MsgViewHolder {
        RelativeLayout bgLayout;
        TextView titleTextView;
        TextView subTitleTextView;

    }

}
