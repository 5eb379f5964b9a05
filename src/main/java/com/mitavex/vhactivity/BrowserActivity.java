/*
 * Shows a web page with an address field, back, forward, refresh and stop buttons, and a progress
 * bar. The start URL and whether the address bar is shown come from an object stored with
 * IntentHelper under "KEY_NAVITEM". That object is either a nav item whose groupIdentifier carries
 * url= and addressbar= parameters, or a catalogue product. Each onResume clears the cache, history
 * and cookies and loads the start URL again. onPause swaps in a blank page and sets
 * isActivityFinishing, so that page finishing does not overwrite the text field. lastLoadedUrl is
 * the shared current address: the text field, page-finish and progress callbacks write it, and
 * loadURL reads it. The chrome client can replace the whole content view with a full-screen custom
 * view and restore it afterwards.
 */
package com.mitavex.vhactivity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BrowserActivity extends VHActivityWithHeader {

    /**
     * onShowCustomView fills these; onHideCustomView and onBackPressed use them to go back to the
     * normal layout.
     */
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    //ProgressBar
    ProgressBar linearBar, linearAdressBar;
    ImageButton backButton, forwardButton, refreshButton, stopButton;

    private VHGenericNavigableItem mNavItem;
    private EditText mUrlEditText;
    private WebView mWebView;
    private String defaultURL, navItemTitleString;
    /**
     * Stays true for a nav item that has no addressbar= parameter.
     */
    private boolean showAddressBar = true;

    private MyWebChromeClient mWebChromeClient = null;

    /**
     * While true, onPageFinished leaves the text field alone, so loading the blank page does not
     * clear what it shows.
     */
    private boolean isActivityFinishing = false;
    /**
     * The address used by loadURL, so refresh reloads this rather than any unsent edit in the text
     * field.
     */
    private String lastLoadedUrl;

    private void getNavParams() {
        // url=Value&addressbar=Value
        String[] arr = mNavItem.groupIdentifier.split("&");
        for (String param : arr) {
            if (param.startsWith("url=")) {
                try {
                    // substring(4) drops "url="; if decoding fails, defaultURL keeps its earlier
                    // value.
                    defaultURL = URLDecoder.decode(param.substring(4), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    VHService.logE(e);
                }
            }
            if (param.startsWith("addressbar=")) {
                // substring(11) drops "addressbar="; Boolean.valueOf gives true only for "true",
                // in any letter case.
                showAddressBar = Boolean.valueOf(param.substring(11));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VHService.getInstance().sendScreen("Browser");

        setContentView(R.layout.activity_browser);

        // Get navItem object from intent ...
        Object object = IntentHelper.getObjectForKey("KEY_NAVITEM");
        if (object instanceof VHGenericNavigableItem) {
            mNavItem = (VHGenericNavigableItem) object;
            getNavParams();
            navItemTitleString = mNavItem.getName();
        } else {
            // Any object that is not a nav item is read as a catalogue product, and its page
            // always opens without an address bar.
            VHCatalogueProduct product = (VHCatalogueProduct) object;
            defaultURL = product.actionUrlString;
            showAddressBar = false;
            navItemTitleString = product.getName();
        }
        actionBarHelper.setTitle(navItemTitleString);

        // LOADING BAR
        linearBar = (ProgressBar) findViewById(R.id.progress_linear);
        linearAdressBar = (ProgressBar) findViewById(R.id.progress_linear_addressbar);

        // TITLE BAR
        mUrlEditText = (EditText) findViewById(R.id.txt_url);
        mUrlEditText.setTypeface(VHFontManager.aileronLight);
        mUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to the key-down of an Enter press; returning false leaves the
                // default editor handling in place.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    lastLoadedUrl = mUrlEditText.getText().toString();
                    loadURL();
                }
                return false;
            }
        });
        // BOTTOM NAVIGATION BAR

        backButton = (ImageButton) findViewById(R.id.btn_navback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        forwardButton = (ImageButton) findViewById(R.id.btn_navfwd);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });

        refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VHService.log("Refresh Pressed.");
                // Reloads lastLoadedUrl, which page loads keep updated.
                loadURL();
            }
        });

        stopButton = (ImageButton) findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VHService.log("Stop Loading Pressed.");
                mWebView.stopLoading();
            }
        });
        // Starting with stop disabled lets enableStop's guard switch the buttons on the first
        // load.
        stopButton.setEnabled(false);

        // When there is no address bar, the field becomes a grey, centred, read-only title line
        // and the top progress bar is used; otherwise the address-bar progress bar is used.
        if (!showAddressBar) {
            linearAdressBar.setVisibility(View.INVISIBLE);
            mUrlEditText.setEnabled(false);
            mUrlEditText.setBackgroundColor(0xFF999999);
            mUrlEditText.setGravity(Gravity.CENTER);
        } else {
            linearBar.setVisibility(View.INVISIBLE);
        }

        // Called after the views are found, because the WebView callbacks use the buttons, bars
        // and text field.
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Form entries and passwords are not stored by the WebView.
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        VHUser currentUser = VHService.getInstance().getCurrentUser();
        if (currentUser != null) {
            // On hotel room devices, long presses are consumed, so no context menu or text
            // selection appears.
            if (currentUser.isHotelRoomDevice()) {
                mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                mWebView.setLongClickable(false);
                mWebView.setHapticFeedbackEnabled(false);
            }
        }
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Calls this class's setTitle(String), which joins the item title and the page
                // title.
                setTitle(view.getTitle());

                if (!isActivityFinishing) {
                    if (!showAddressBar)
                        mUrlEditText.setText(view.getTitle());
                    else
                        mUrlEditText.setText(view.getUrl());
                }

                // Records the final URL after any redirects, so refresh loads that page.
                lastLoadedUrl = view.getUrl();

                // The back and forward icons show whether the WebView history allows each move.
                if (mWebView.canGoBack())
                    backButton.setImageResource(R.drawable.ic_browser_back);
                else {
                    backButton.setImageResource(R.drawable.ic_browser_back_off);
                }
                if (mWebView.canGoForward())
                    forwardButton.setImageResource(R.drawable.ic_browser_forward);
                else {
                    forwardButton.setImageResource(R.drawable.ic_browser_forward_off);
                }
            }
        });
    }

    /**
     * Shows refresh and hides stop; the guard makes repeated calls from onProgressChanged do
     * nothing once refresh is already active.
     */
    private void enableRefresh() {
        if (!refreshButton.isEnabled()) {
            refreshButton.setEnabled(true);
            refreshButton.setVisibility(View.VISIBLE);
            stopButton.setEnabled(false);
            stopButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows stop and hides refresh; called at each load start and on every progress step below
     * 100.
     */
    private void enableStop() {
        if (!stopButton.isEnabled()) {
            stopButton.setEnabled(true);
            stopButton.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(false);
            refreshButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With item title "News" and page title "Home" the result is "News - Home". With an empty item
     * title it is "Home", and with a null page title it is "News".
     */
    void setTitle(String title) {
        if (title != null) {
            if (navItemTitleString.length() > 0)
                actionBarHelper.setTitle(navItemTitleString + " - " + title);
            else
                actionBarHelper.setTitle(title);
        } else
            actionBarHelper.setTitle(navItemTitleString);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts from defaultURL with fresh cache, history and cookies, not from the
        // page last viewed.
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
            CookieManager.getInstance().removeAllCookie();

            // The blank page of onPause has been replaced, so later loads update the field again.
            isActivityFinishing = false;
            // With a null or empty defaultURL nothing is loaded.
            if (defaultURL != null && defaultURL.length() > 0) {
                if (showAddressBar)
                    mUrlEditText.setText(defaultURL);
                lastLoadedUrl = defaultURL;
                loadURL();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set before the blank load, so onPageFinished leaves the text field showing the last
        // address or title.
        isActivityFinishing = true;

        // Replaces the page with empty HTML while the activity is paused; onResume loads the real
        // page again.
        mWebView.loadData("", "text/html", "utf-8");
    }

    @Override
    public void onBackPressed() {
        // While a full-screen custom view is shown, back only closes it.
        if (mCustomViewContainer != null && mCustomViewContainer.getVisibility() != View.GONE) {
            mWebChromeClient.onHideCustomView();
        } else {
            // With no history left, the browser data is cleared and the activity goes back;
            // otherwise back moves one page back in the WebView.
            if (!mWebView.canGoBack()) {
                isActivityFinishing = true;
                mWebView.loadData("", "text/html", "utf-8");
                mWebView.clearCache(true);
                mWebView.clearHistory();
                CookieManager.getInstance().removeAllCookie();
                super.onBackPressed();
            } else
                mWebView.goBack();
        }
    }

    @SuppressWarnings("deprecation")
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Both the container and the custom view fill the whole screen.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view at a time: a second request is told at once that its view was
            // hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The root layout is kept so onHideCustomView can bring it back after setContentView
            // swaps in the container.
            mContentView = (RelativeLayout) findViewById(R.id.root_layout);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(BrowserActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {

            // Does nothing when no custom view is shown, so onBackPressed may call it safely.
            if (mCustomView == null) {
                return;
            } else {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // Tells the WebView its custom view is gone before the normal layout returns.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int p) {

            // Below 100 both bars are made visible and stop is shown; the last if-block then hides
            // the bar not used by the current mode. For example, with the address bar shown and
            // p=40, both bars get 40 and linearBar is hidden again.
            if (p < 100) {
                linearBar.setVisibility(View.VISIBLE);
                linearAdressBar.setVisibility(View.VISIBLE);
                enableStop();
            }

            linearBar.setProgress(p);
            linearAdressBar.setProgress(p);
            // At 100 the load is done: bars hide, refresh replaces stop, the URL is recorded and
            // the cursor moves to the end of the field.
            if (p == 100) {
                linearBar.setVisibility(View.GONE);
                linearAdressBar.setVisibility(View.GONE);
                enableRefresh();
                lastLoadedUrl = view.getUrl();
                mUrlEditText.setSelection(mUrlEditText.getText().length());
            }
            if (!showAddressBar)
                linearAdressBar.setVisibility(View.GONE);
            else
                linearBar.setVisibility(View.GONE);
        }
    }

    private void loadURL() {
        // Nothing to load (or refresh) until an address has been given.
        if (lastLoadedUrl == null)
            return;
        if (!lastLoadedUrl.startsWith("http://") && !lastLoadedUrl.startsWith("https://")) {
            lastLoadedUrl = "http://" + lastLoadedUrl;
        }
        // Shows the address actually loaded and switches to the stop button before loading starts.
        mUrlEditText.setText(lastLoadedUrl);
        enableStop();
        mWebView.loadUrl(lastLoadedUrl);
    }
}
