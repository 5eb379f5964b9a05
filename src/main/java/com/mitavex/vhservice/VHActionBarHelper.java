/*
 * Wraps an activity's action bar: the title, the up/home mode, custom and reset views, and menu
 * items for search and a user badge button. addMenuActions inflates a user header panel that stays
 * detached until the first showHideHeader call adds it to the content view. Later calls toggle
 * between sliding the header down with a fading overlay and the reverse. Clicks from the badge,
 * the header cells and the reset button all return through onClick and are dispatched by view id
 * to the ActionBarListener. Header methods depend on addMenuActions having created headerLayout,
 * and the animation callbacks share the state flags and the animator field.
 */
package com.mitavex.vhservice;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitavex.AutoScaleTextView;
import com.mitavex.VHImageHelper;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SearchActivity;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhmodel.VHUser;

public class VHActionBarHelper implements View.OnClickListener
{
// ====< ActionBarListener >=========================================

    public interface ActionBarListener
    {
        /**
         * Each callback fires from onClick when a listener is set and the view with the matching
         * id is tapped.
         */
        public void onUserIconClicked();
        public void onMessagesClicked();
        public void onCurrencyClicked();
        public void onLanguageClicked();
        public void onLoginLogoutClicked();
        public void onResetClick();
    }

// ====< Static Constant >===========================================

    public static final int ID_ITEM_WEATHER = View.generateViewId();
    public static final int ID_ITEM_USER = View.generateViewId();
    public static final int ID_ITEM_SEARCH = View.generateViewId();
    public static final int ID_ITEM_RESET = View.generateViewId();

    /**
     * These are the modes accepted by setReturnButton; any other value makes it throw.
     */
    public static final int RETURN_MODE_DISABLED = 0;
    public static final int RETURN_MODE_HOME = 1;
    public static final int RETURN_MODE_BACK = 2;

// ====< Public API >==================================================

    public void setActionBarSpacing(View content)
    {
        // Adds the themed actionBarSize, converted to pixels, to the view's existing top padding
        // so content starts below the bar; for example, 56dp at density 2.0 adds 112px. If the
        // attribute does not resolve, padding is left unchanged.
        TypedValue tv = new TypedValue();
        Context actionBarContext = actionBar.getThemedContext();
        if (actionBarContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, actionBarContext.getResources().getDisplayMetrics());
            content.setPadding(content.getPaddingLeft(),
                               content.getPaddingTop() + actionBarHeight,
                               content.getPaddingRight(),
                               content.getPaddingBottom());
        }
    }

    public VHActionBarHelper(Activity activity) throws IllegalArgumentException
    {
        // Every other method uses actionBar without a null check, so construction fails up front
        // when the activity has none.
        if (activity.getActionBar() == null) {
            throw new IllegalArgumentException("Can't get action bar. activity.getActionBar() == null");
        }

        actionBar = activity.getActionBar();
    }

    public void setTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * Falls back to the application name when the action bar
     * has no title. Call this after setTitle(String).
     */
    public void reAppointTitle() {
        if(actionBar.getTitle() == null || actionBar.getTitle().length() == 0){
            actionBar.setTitle(VHService.getApplicationName());
        }
    }

    public void setReturnButton(int type) {
        // DISABLED makes home not clickable and shows no up arrow; BACK makes it clickable with
        // the up arrow; HOME makes it clickable without the arrow.
        switch (type) {
            case RETURN_MODE_DISABLED:
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                break;
            case RETURN_MODE_BACK:
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                break;
            case RETURN_MODE_HOME:
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                break;
            default:
                // Unknown modes throw instead of leaving the home button state as it was.
                throw new IllegalArgumentException("-------");
        }
    }

    public void showHideHeader(Activity activity) {
        // The one-time setup needs addMenuActions to have inflated headerLayout first. The flag
        // keeps the same view from being added to the content view twice.
        if (!isHeaderInited) {
            isHeaderInited = true;

            // We need to set header just after rootview
            // in order it stay on top of other views.

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );


            // Finds the activity's content frame, retrying through the window's decor view if the
            // direct lookup returns null. The header is added last so it draws over the existing
            // content.
            ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (decorView == null) {
                decorView = (ViewGroup) activity
                        .getWindow()
                        .getDecorView()
                        .findViewById(android.R.id.content);
            }
            decorView.addView(headerLayout, params);

            // The header stays hidden while a 1 ms translation moves it up by its height. Because
            // the height may still be 0 before layout, onAnimationEnd re-reads it, re-applies the
            // offset, and only then shows the view and slides it in.
            headerLayout.setVisibility(View.INVISIBLE);
            // This local animator shadows the field, so a cancel() in hideHeader reaches whatever
            // the field holds, not this animator.
            ObjectAnimator animator = ObjectAnimator.ofFloat(
                    headerLayout,
                    "translationY",
                    -headerLayout.getHeight()
            );
            animator.start();
            animator.setDuration(1); // We don't need smooth animation here.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // While this flag is set, hideHeader cancels instead of starting a hide.
                    isPlayingShowAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isPlayingShowAnimation = false;
                    headerLayout.setTranslationY(-headerLayout.getHeight());
                    headerLayout.setVisibility(View.VISIBLE);

                    showHeader();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isPlayingShowAnimation = false;
                    // A cancelled setup animation ends with the header hidden through the normal
                    // hide path.
                    hideHeader();
                }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });

			//TABLET-USERNAME BEGIN--->
            if(VHService.isTablet(VHApplication.getContext())) {
                // The username and room views exist only in the tablet layout; on phones they stay
                // null and updateUserName skips them.
                userName = (TextView) headerLayout.findViewById(R.id.txt_username);
                roomName = (TextView) headerLayout.findViewById(R.id.txt_room);
            }
            //TABLET END-->


            // Initialize translatable strings for settings button in header
            TextView txtCurrency = (TextView) headerLayout.findViewById(R.id.txt_currency);
            TextView txtLanguage = (TextView) headerLayout.findViewById(R.id.txt_language);

            // Header labels are localized by key through the language service.
            txtCurrency.setText(VHLanguageService.getInstance().stringForKey("USER_MENU_CURRENCIES"));
            txtLanguage.setText(VHLanguageService.getInstance().stringForKey("USER_MENU_LANGUAGES"));

            // Fills in the name, the room and the login/logout label for the current user before
            // the header is first shown.
            updateUserName();
        }
        // Every call, including the first, toggles the header: shown becomes hidden and hidden
        // becomes shown.
        if (isHeaderShown) {
            hideHeader();
        } else {
            showHeader();
        }
    }
    // Call it only when header is initialized
    public void setUnreadMessagesCount(int count) {
        // Does nothing for a negative count or before addMenuActions has created the badge and
        // header. The badge reads VHService.numberOfUnreadMessages rather than count; count only
        // drives the label, so 3 gives the messages label followed by "(3)" and 0 gives the bare
        // label.
        if(userButton != null && count >= 0 && headerLayout != null) {
            userButton.setBadgeCount(VHService.getInstance().numberOfUnreadMessages);

            AutoScaleTextView txtMessage = (AutoScaleTextView) headerLayout.findViewById(R.id.txt_messages);
            if(count > 0) {
                txtMessage.setText(VHLanguageService.getInstance().stringForKey("USER_MENU_MESSAGES") + "(" + count + ")");
            }
            else  {
                txtMessage.setText(VHLanguageService.getInstance().stringForKey("USER_MENU_MESSAGES"));
            }
        }
    }

	// TABLET-USERNAME, ROOMNUMBER-- BEGIN
    public void updateUserName() {

        // Does nothing until the header is inflated. The login/logout cell is hidden for hotel
        // room devices and for the lite application and shown otherwise; its click listener is set
        // again on every call.
        if(headerLayout != null) {
            VHUser user = VHService.getInstance().getCurrentUser();
            // logout button
            RelativeLayout logoutButton = (RelativeLayout) headerLayout.findViewById(
                    R.id.buttonset_login);
            logoutButton.setOnClickListener(this);

            if(user != null && user.isHotelRoomDevice()){
                logoutButton.setVisibility(View.GONE);            }
            else {
                // if LITE: if set, hide it; else show it;
                if(VHService.getInstance().isLiteApplication){
                    logoutButton.setVisibility(View.GONE);
                }
                else{
                    logoutButton.setVisibility(View.VISIBLE);
                }
            }

            TextView txtLogout = (TextView) headerLayout.findViewById(R.id.txt_logout);

            // There are three cases. A guest and a missing user both get a blank name and room
            // with the login label; any other user gets contactName, roomId and the logout label.
            if (user != null && user.isGuestUser()) {

                if(userName!=null && roomName!=null){
                    userName.setText("");
                    roomName.setText("");
                }

                txtLogout.setText(
                        VHLanguageService.getInstance().stringForKey("USER_MENU_LOGIN")
                );
            } else if (user != null && !user.isGuestUser()) {

                if(userName!=null && roomName!=null){
                    userName.setText(user.contactName);
                    roomName.setText(user.roomId);
                }

                txtLogout.setText(
                        VHLanguageService.getInstance().stringForKey("USER_MENU_LOGOUT")
                );
            }
            // just take care everything, default is login.
            else {

                if(userName!=null && roomName!=null){
                    userName.setText("");
                    roomName.setText("");
                }

                txtLogout.setText(
                        VHLanguageService.getInstance().stringForKey("USER_MENU_LOGIN")
                );
            }
        }
    }

    public void roomDeviceCheck() {
        // Login is disabled for a hotel room device or for a user whose loginEnabled is false; a
        // null user keeps it enabled.
        VHUser user = VHService.getInstance().getCurrentUser();

        boolean disable = false;
        if(user!=null)
        {
            if(user.isHotelRoomDevice())
            {
                disable = true;
            }
            else if(!user.loginEnabled)
            {
                disable = true;
            }
        }
        // Cells are zero-width and share the width by weight. With login disabled, the dummy
        // spacer takes the login cell's weight of 8 and login gets 0, so four equal cells remain.
        // Otherwise the dummy collapses to 0, the four buttons and login share the width equally,
        // and the lite app then makes login INVISIBLE, keeping an empty slot. The disabled branch
        // dereferences headerLayout directly, so it must run after addMenuActions; setupHeader
        // calls it then.
        if (disable) {
            LinearLayout.LayoutParams Param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout dummy = (RelativeLayout) headerLayout.findViewById(R.id.dummy);
            dummy.setLayoutParams(Param);
            LinearLayout.LayoutParams Param1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout messages = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_messages);
            messages.setLayoutParams(Param1);
            LinearLayout.LayoutParams Param2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout currency = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_currency);
            currency.setLayoutParams(Param2);
            LinearLayout.LayoutParams Param3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout language = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_language);
            language.setLayoutParams(Param3);
            LinearLayout.LayoutParams Param4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            RelativeLayout login = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_login);
            login.setLayoutParams(Param4);
        }
        else if(headerLayout != null)
        {
            LinearLayout.LayoutParams Param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            RelativeLayout dummy = (RelativeLayout) headerLayout.findViewById(R.id.dummy);
            dummy.setLayoutParams(Param);
            LinearLayout.LayoutParams Param1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout messages = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_messages);
            messages.setLayoutParams(Param1);
            LinearLayout.LayoutParams Param2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout currency = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_currency);
            currency.setLayoutParams(Param2);
            LinearLayout.LayoutParams Param3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout language = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_language);
            language.setLayoutParams(Param3);
            LinearLayout.LayoutParams Param4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
            RelativeLayout login = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_login);
            login.setLayoutParams(Param4);

            // if is room-device; just disable "Login/Logout"
            if(user!=null) {
                if (user.isHotelRoomDevice()) {
                    login.setVisibility(View.GONE);
                }
            }
			// if LITE: if set, hide it; else show it;
			if(VHService.getInstance().isLiteApplication){login.setVisibility(View.INVISIBLE);}
        }
    }

    public boolean addMenuActions(final Activity activity, final Menu menu) {
        boolean result = false;

        // Returns false and adds nothing when the activity has no action bar.
        if (activity.getActionBar() != null) {

            // Search appears only on the menu and search screens; orders 1 and 2 place it before
            // the user button.
            if(activity instanceof MenuActivity || activity instanceof SearchActivity)
            {
                MenuItem searchBtn = menu.add(0, ID_ITEM_SEARCH, 1, ""); // different id to avoid the id's colisions
                searchBtn.setIcon(R.drawable.hotel_search)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                searchBtn.setTitle(VHLanguageService.getInstance().stringForKey("SEARCH"));
            }

            VHUser currentUser = VHService.getInstance().getCurrentUser();
            // The badge and header are created only when there is no current user or the user has
            // navigation enabled, and only then is true returned.
            if( currentUser == null || currentUser.userNavEnabled) {
                // add user avatar
                MenuItem userActionBarBtn = menu.add(0, ID_ITEM_USER, 2, ""); // different id to avoid the id's colisions
                // Each call builds a new badge and header and replaces the fields, so the helper
                // tracks only the views from the latest menu.
                userButton = new BadgeButton(activity);
                userButton.setId(ID_ITEM_USER);
                userButton.setOnClickListener(this);
                userActionBarBtn.setActionView(userButton)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // add user data container
                LayoutInflater customInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so it stays detached and invisible until
                // showHideHeader adds it to the content view.
                headerLayout = (RelativeLayout) customInflater.inflate(R.layout.activity_header, null);
                headerLayout.setVisibility(View.INVISIBLE);
                // Wires the header cell clicks and the overlay, and sets the cell weights.
                setupHeader();

                result = true;
            }
        }

        return result;
    }

    public void hide()
    {
        actionBar.hide();
    }

    public void setCustomButton(View customActionBarButtonView)
    {
        actionBar.setCustomView(customActionBarButtonView);
        // setDisplayOptions replaces all display flags, so the title is hidden while the home
        // icon, the up arrow and the custom view show.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
    }
    public void addResetButton(Activity activity)
    {

        LayoutInflater inflater= activity.getLayoutInflater();
        View resetButton = inflater.inflate(R.layout.reset_button,null);

        // This generated id is what routes the button's clicks to onResetClick.
        resetButton.setId(ID_ITEM_RESET);

        actionBar.setCustomView(resetButton);

        // The reset view takes over the bar: the title and home icon are hidden and only the
        // custom view shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        resetButton.setOnClickListener(this);
    }

    public void setActionBarListener(ActionBarListener actionBarListener)
    {
        this.actionBarListener = actionBarListener;
    }

    @Override
    public void onClick(View v)
    {
        // Without a listener, all clicks are dropped. Ids not listed here are ignored, and the
        // overlay has its own listener.
        if (actionBarListener != null) {
            int ID = v.getId();

            if (ID == ID_ITEM_USER) {
                actionBarListener.onUserIconClicked();
            } else if (ID == R.id.buttonset_messages) {
                actionBarListener.onMessagesClicked();
            } else if (ID == R.id.buttonset_currency) {
                actionBarListener.onCurrencyClicked();
            } else if (ID == R.id.buttonset_language) {
                actionBarListener.onLanguageClicked();
            } else if (ID == R.id.buttonset_login) {
                actionBarListener.onLoginLogoutClicked();
            }else if (ID == ID_ITEM_RESET) {
                actionBarListener.onResetClick();
            }

        }
    }
// ====< Inner class >===============================================

    @SuppressLint("ViewConstructor")
    private class BadgeButton extends RelativeLayout
    {
        /**
         * Badge view for the action bar's user item: the inflated action_user layout with a count
         * image and text, initialized from the service's unread count.
         */
        public BadgeButton(Context context)
        {
            super(context);

            LayoutInflater customInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            FrameLayout badgeLayout = (FrameLayout) customInflater.inflate(R.layout.action_user, null);

            badgeImageView = (ImageView) badgeLayout.findViewById(R.id.im_badge);
            badgeTextView = (TextView) badgeLayout.findViewById(R.id.txt_badge);
            badgeTextView.setTypeface(VHFontManager.aileronRegular);

            setBadgeCount(VHService.getInstance().numberOfUnreadMessages);

            addView(badgeLayout);
        }

        public void setBadgeCount(int count) {
            // Zero hides both badge views. Any other value, negatives included, shows them with
            // text taken from VHService.numberOfUnreadMessages, not from count.
            if(count == 0) {
                badgeTextView.setVisibility(View.INVISIBLE);
                badgeImageView.setVisibility(View.INVISIBLE);
            } else {
                badgeTextView.setVisibility(View.VISIBLE);
                badgeImageView.setVisibility(View.VISIBLE);
                badgeTextView.setText(VHService.getInstance().numberOfUnreadMessages+"");
            }
        }

        ImageView badgeImageView;
        TextView badgeTextView;
    }

// ====< Internal API >==============================================

    private void setActionBarBackground() throws Exception {
        // Tints the bg_master tile with the current theme's primary accent color. It uses the
        // untinted tile when there is no definition, no theme, or the color is -1.
        Context context = VHApplication.getContext();

        VHService service = VHService.getInstance();

        if (service.hotelDefinition != null && service.hotelDefinition.currentTheme != null) {
            int color = service.hotelDefinition.currentTheme.primaryAccentColor;

            // Masking with 0xFFFFFF drops the alpha for the log only; for example, 0xFF336699 logs
            // as #336699.
            String hexColor = String.format("#%06X", (0xFFFFFF & color));
            VHService.log("hexColor="+hexColor);
            if(color!=-1){actionBar.setBackgroundDrawable(VHImageHelper.getBitmapDrawableWithRepeatX(R.drawable.bg_master, context, color));}
            else {actionBar.setBackgroundDrawable(VHImageHelper.getBitmapDrawableWithRepeatX(R.drawable.bg_master, context));}
        } else {
            actionBar.setBackgroundDrawable(VHImageHelper.getBitmapDrawableWithRepeatX(R.drawable.bg_master, context));
        }
    }

    private void setupHeader() {
        // The overlay starts fully transparent and fades in after the header slides down; tapping
        // it hides the header.
        overlayImageView = (ImageView) headerLayout.findViewById(R.id.im_overlay);
        overlayImageView.setAlpha(0.f);
        overlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                hideHeader();
            }
        });
        // ====== initialize header grid
//TABLET-USERNAME BEGIN--->
        if(VHService.isTablet(VHApplication.getContext())) {
            userName = (TextView) headerLayout.findViewById(R.id.txt_username);
            roomName = (TextView) headerLayout.findViewById(R.id.txt_room);
        }
        RelativeLayout messagesLayout = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_messages);
        RelativeLayout currencyLayout = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_currency);
        RelativeLayout languageLayout = (RelativeLayout) headerLayout.findViewById(R.id.buttonset_language);
        // Lite builds blank the messages cell with INVISIBLE, which keeps its layout slot.
        if(VHService.getInstance().isLiteApplication){messagesLayout.setVisibility(View.INVISIBLE);}
        messagesLayout.setOnClickListener(this);
        currencyLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        // Cell weights depend on the current user, so they are set while the header is being
        // built.
        roomDeviceCheck();

        AutoScaleTextView txtMessage = (AutoScaleTextView) headerLayout.findViewById(R.id.txt_messages);
        txtMessage.setText(VHLanguageService.getInstance().stringForKey("USER_MENU_MESSAGES"));

    }

    private void showHeader() {
		// Runs only when user navigation is allowed. isHeaderShown flips immediately, before the
		// animations finish.
		VHUser currentUser = VHService.getInstance().getCurrentUser();

        if( currentUser == null || currentUser.userNavEnabled) {
            isHeaderShown = true;
            // Raises the header above its sibling views in the content frame.
            headerLayout.bringToFront();
            animator = ObjectAnimator.ofFloat(
                    headerLayout,
                    "translationY",
                    0
            );
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) { }
                @Override public void onAnimationRepeat(Animator animation) { }

                @Override public void onAnimationEnd(Animator animation) {
                    // The field is replaced by the overlay fade, so once the slide has ended a
                    // later cancel in hideHeader targets the fade.
                    animator = ObjectAnimator.ofFloat(
                            overlayImageView,
                            "alpha",
                            0.f, 1.f
                    );
                    animator.start();
                }

                @Override public void onAnimationCancel(Animator animation) { }
            });
        }
    }

    public boolean hideHeader() {
        // Returns true when it acted, either by cancelling or by starting the hide sequence.
        // Returns false when the header is not shown or user navigation is off.
        boolean result = false;
        if (isHeaderShown) {
            // While the setup animation is flagged as playing, the field animator is cancelled
            // instead of starting a hide.
            if (isPlayingShowAnimation) {
                animator.cancel();
                result = true;
            } else {
                VHUser currentUser = VHService.getInstance().getCurrentUser();
                if( currentUser == null || currentUser.userNavEnabled) {
                    isHeaderShown = false;
                    // Reverses showHeader: fades the overlay out, then slides the header up by its
                    // height. This local animator does not replace the field.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(
                            overlayImageView,
                            "alpha",
                            1.f, 0.f
                    );
                    animator.start();
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) { }
                        @Override public void onAnimationRepeat(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ObjectAnimator animator2 = ObjectAnimator.ofFloat(
                                    headerLayout,
                                    "translationY",
                                    -headerLayout.getHeight()
                            );
                            animator2.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }
                    });
                    result = true;
                }
            }
        }
        return result;
    }

// ====< Member Variable >===========================================

	//TABLET-USERNAME VARIABLES
    private TextView userName;
    private TextView roomName;

    /**
     * Holds the latest animator from the show path, first the slide and then the overlay fade;
     * hideHeader cancels it.
     */
    private ObjectAnimator animator;
    private ActionBar actionBar;
    /**
     * Inflated by addMenuActions and null before that; the header methods either check for null or
     * require it to be set.
     */
    private RelativeLayout headerLayout;
    private ImageView overlayImageView;
    private BadgeButton userButton;
    private ActionBarListener actionBarListener;

    /**
     * Tracks the target state rather than the on-screen state, since it is set when a show or hide
     * starts.
     */
    private boolean isHeaderShown = false;
    /**
     * Set on the first showHideHeader call so the header is attached to the content view only
     * once.
     */
    private boolean isHeaderInited = false;
    /**
     * True only while the one-time setup animation in showHideHeader runs.
     */
    private boolean isPlayingShowAnimation = false;
}
