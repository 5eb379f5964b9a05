/*
 * Chooses which site definition the app loads, then opens the welcome screen once that definition,
 * its root object and a language are in place. onCreate either fetches a source list right away
 * (no keyword screen, or a saved site key) or shows a key-entry field whose URL is fetched on
 * Enter or Done. A source list without "sites" is treated as the definition itself; otherwise each
 * site becomes a HotelSelector shown as a fading, tappable HotelSelectorView whose TargetURI
 * becomes the definition URL. Loading runs through loadInitConfigurations and
 * getHotelSettingsFromDefUrl. Most failures show a toast and call this activity's loader again
 * after five seconds.
 */
package com.mitavex.vhactivity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhmodel.VHLanguage;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceSelection extends VHActivity {

    /**
     * Compared with the integer "Type" of each image entry in getImageForType, so the device class
     * decides which image URL a site shows.
     */
    final int TYPE_HANDSET = 1;
    final int TYPE_TABLET = 2;
    /**
     * Filled from the "sites" array in response order, then read by loadHotels to build one view
     * per entry that has images.
     */
    private ArrayList<HotelSelector> hotelSelectors = new ArrayList<HotelSelector>();
    /**
     * Assigned in loadHotels before any HotelSelectorView is built; loadViewWithSelector uses it,
     * so views must only be created after that assignment.
     */
    private AQuery aQuery;

    /**
     * The URL actually requested comes from LocalConfiguration.getDefinitionURL(), so callers
     * store it there first, as the tap handler and the no-sites path do. The nesting runs
     * definition, root object and language updates strictly in that order, each only after the
     * previous succeeds. The first failure is logged with its step name and passed to
     * callback.failureBlock, and the later steps do not run.
     */
    public static void getHotelSettingsFromDefUrl(String DEFINITION_URL, final Block callback) {
        VHService.getInstance().definitionURL = LocalConfiguration.getDefinitionURL();
        VHService.getInstance().updateHotelDefinition(new Block() {
            @Override
            public void successBlock(Object data) {
                VHService.getInstance().updateRootObject(new Block() {
                    @Override
                    public void successBlock(Object data) {
                        // The language chosen before, kept by VHLanguageService across restarts,
                        // stays current when the site offers it; otherwise the first language in the
                        // definition becomes current. An empty languages list throws here rather than
                        // reaching failureBlock.
                        VHLanguage language = VHService.getInstance().hotelDefinition.languages.get(0);
                        // There is no break, so if two offered languages share the current code,
                        // the later one in the list wins.
                        for (VHLanguage offered : VHService.getInstance().hotelDefinition.languages) {
                            if (offered.code.equals(VHLanguageService.getInstance().getCurrentLanguage().code)) {
                                language = offered;
                            }
                        }
                        // The caller's successBlock receives the data from this language step, not
                        // from the definition or root object steps.
                        VHLanguageService.getInstance().updateCurrentLanguage(language, new Block() {
                            @Override
                            public void successBlock(Object data) {
                                callback.successBlock(data);
                            }

                            @Override
                            public void failureBlock(Object data) {
                                VHService.logE("ERROR(updateCurrentLanguage):", data);
                                callback.failureBlock(data);
                            }
                        });

                    }

                    @Override
                    public void failureBlock(Object data) {
                        VHService.logE("ERROR(updateRootObject):", data);
                        callback.failureBlock(data);
                    }
                });
            }

            @Override
            public void failureBlock(Object data) {
                VHService.logE("ERROR(updateHotelDefinition):", data);
                callback.failureBlock(data);
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the UI thread. The 5000 ms delay keeps the long toast from
     * exceptionHandler on screen before loadSourceSelectionActivity runs.
     */
    public static void reloadEverything(final Activity context) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VHIntentService.loadSourceSelectionActivity(context);
            }
        }, 5000);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source);

        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);


        String keyword = preferences.getString("keyword",null);

        // Fetching starts unless the keyword screen is on and no key was saved. Keyword screen off
        // gives fetch; on with key "abc" gives fetch; on with no key shows the entry field.
        if(!VHService.getInstance().keywordScreen || keyword != null )
        {
            if (VHService.getInstance().keywordScreen)
            {
                // The saved key picks the source selection URL, e.g. key "abc" yields
                // .../demo/abc.json.
                String url = "https://rest.sitekeys.example/demo/"+ keyword +".json";
                LocalConfiguration.setSourceSelectionURL(url);
            }
            RelativeLayout keywordView = (RelativeLayout) findViewById(R.id.keyword_view);
            // Guarded because findViewById returns null when the inflated layout has no view with
            // this id.
            if(keywordView != null)
            {
                keywordView.setVisibility(View.INVISIBLE);
            }

            TextView tView = (TextView) findViewById(R.id.txt_title);
            if(tView != null)
            {
                tView.setVisibility(View.GONE);
            }


            VHService.getInstance().clearCache();

            VHService.getInstance().clearCache();
            String loadingURLString;
            // With the source selector on, a list of sites is expected; otherwise the definition
            // URL is fetched directly and still passes through the "sites" check below.
            if (VHService.getInstance().sourceSelectorEnabled == true) {
                loadingURLString = LocalConfiguration.getSourceURL();
            } else {
                loadingURLString = LocalConfiguration.getDefinitionURL();
            }
            // A final copy is needed so the anonymous callback can capture the URL.
            final String loadingURL = loadingURLString;
            VHService.getInstance().fetchHotelSelection(loadingURLString, new Block() {
                @Override
                public void successBlock(Object data) {
                    //Process the data here
                    try {
                        JSONObject rootObject = new JSONObject(data.toString());
                        JSONArray sites = rootObject.optJSONArray("sites");
                        // A missing or empty "sites" array means the fetched URL is the definition
                        // itself: it is stored as the definition URL, the selector is turned off,
                        // and loading proceeds without showing a list.
                        if (sites == null || sites.length() == 0) {
                            VHService.getInstance().sourceSelectorEnabled = false;
                            LocalConfiguration.setDefinitionURL(loadingURL);

                            String definationString = LocalConfiguration.getDefinitionURL();
                            VHService.log("Change Def URL TO:" + definationString);
                            LocalConfiguration.setDefinitionURL(definationString);
                            loadInitConfigurations();
                        } else {
                            showTransLoading("");
                            for (int i = 0; i < sites.length(); i++) {
                                HotelSelector selector = new HotelSelector();
                                // optJSONObject gives null for a non-object element; the next line
                                // then throws, which the catch below routes to exceptionHandler.
                                // Missing keys become "" through optString.
                                JSONObject object = sites.optJSONObject(i);
                                selector.targetURI = object.optString("TargetURI");
                                selector.shortDescriptionString = object.optString("ShortDescription");
                                selector.nameString = object.optString("Name");
                                selector.imageArray = object.optJSONArray("Images");
                                selector.setTrackerID(object.optString("TrackerID"));
                                VHService.log("Hotel Name: " + selector.nameString);
                                hotelSelectors.add(selector);
                            }
                            // Parsing is synchronous, so the overlay shown above is removed right
                            // after the loop, before the views are built.
                            hideLoading();
                            loadHotels();
                        }
                    } catch (Exception e) {
                        hideLoading();
                        VHService.logE(e);
                        exceptionHandler("");
                    }
                }

                @Override
                public void failureBlock(Object data) {
                    hideLoading();
                    VHService.logE("Source Selection error!", data);
                    exceptionHandler("");
                }
            });
        }
        else
        {
            TextView tView = (TextView) findViewById(R.id.txt_title);
            tView.setText("Please enter your site key");
            tView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            final TextView errorView = (TextView) findViewById(R.id.txt_error);
            errorView.setVisibility(View.GONE);

            // The hotel_selector_view id is cast as a LinearLayout on handsets and as a
            // HorizontalScrollView on tablets; the cast must match the layout the device inflates
            // or it throws ClassCastException.
            if(!VHService.isTablet(this)) {
                LinearLayout hotelView = (LinearLayout) findViewById(R.id.hotel_selector_view);
                hotelView.setVisibility(View.GONE);
            }
            else
            {
                HorizontalScrollView hotelView = (HorizontalScrollView) findViewById(R.id.hotel_selector_view);
                hotelView.setVisibility(View.GONE);
            }

            EditText editText = (EditText) findViewById(R.id.edit_keyword);
            // On a successful fetch this path saves the key, stores the URL and loads
            // configurations at once. Returning false leaves the key event unconsumed, so the
            // field still handles it.
            editText.setOnKeyListener( new View.OnKeyListener()
                                       {
                                           public boolean onKey(View v, int keyCode, KeyEvent event)
                                           {

                                               if (event.getAction()==KeyEvent.KEYCODE_ENTER)
                                               {

                                                   final TextView textView = (TextView) v;

                                                   VHService.log("TextView TEXT = " + textView.getText());

                                                   // Concatenating with "" turns the CharSequence into
                                                   // a String for storing.
                                                   String keywordString = "" + textView.getText();
                                                   String loadingURLString = "https://rest.sitekeys.example/demo/"+textView.getText()+".json";

                                                   showTransLoading("");

                                                   final String loadingURL = loadingURLString;
                                                   VHService.getInstance().fetchHotelSelection(loadingURLString, new Block() {
                                                       @Override
                                                       public void successBlock(Object data) {

                                                           SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                                           SharedPreferences.Editor editor = preferences.edit();
                                                           editor.putString(
                                                                   "keyword", keywordString);
                                                           // commit writes synchronously, so the key is stored
                                                           // before loading continues and a later onCreate can
                                                           // read it.
                                                           editor.commit();

                                                           LocalConfiguration.setSourceSelectionURL(loadingURL);

                                                           loadInitConfigurations();

                                                       }

                                                       @Override
                                                       public void failureBlock(Object data) {
                                                           // On failure the key is not saved and the error text
                                                           // appears; the user can edit the key and try again.
                                                           hideLoading();
                                                           errorView.setVisibility(View.VISIBLE);
                                                       }
                                                   });

                                               }
                                               return false;
                                           }
                                       }
            );

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    VHService.log("EditorAction="+actionId);
                    // IME_NULL is the action id sent when Enter triggers the action, so both the
                    // Done button and Enter start a fetch.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL )
                    {
                        VHService.log("TextView TEXT = " + v.getText());

                        String keywordString = ""+ v.getText();
                        String loadingURLString = "https://rest.sitekeys.example/demo/"+v.getText()+".json";

                        showTransLoading("");

                        final String loadingURL = loadingURLString;
                        VHService.getInstance().fetchHotelSelection(loadingURLString, new Block() {
                            @Override
                            public void successBlock(Object data) {

                                SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(
                                        "keyword", keywordString);
                                editor.commit();

                                LocalConfiguration.setSourceSelectionURL(loadingURL);

                                // Unlike the key-listener path, this one goes through
                                // reloadEverything; after five seconds the loader is called, and
                                // an onCreate that finds the saved key takes the fetch branch.
                                reloadEverything(SourceSelection.this);

                            }

                            @Override
                            public void failureBlock(Object data) {
                                hideLoading();
                                errorView.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                    return false;
                }
            });
        }


    }

    /**
     * Success hides the overlay and opens the welcome activity; failure goes to exceptionHandler.
     * isUpdating is cleared on both outcomes.
     */
    private void loadInitConfigurations() {
        showTransLoading("");
        VHService.log("LocalConfiguration.DEFINITION_URL=" + LocalConfiguration.getDefinitionURL());
        getHotelSettingsFromDefUrl(LocalConfiguration.getDefinitionURL(), new Block() {
            @Override
            public void successBlock(Object data) {
                hideLoading();
                VHService.getInstance().isUpdating = false;
                VHIntentService.loadWelcomeActivity(SourceSelection.this);
            }

            @Override
            public void failureBlock(Object data) {
                exceptionHandler(data);
                VHService.getInstance().isUpdating = false;
            }
        });
    }

    /**
     * data is not used. The overlay is shown again so the screen stays blocked until the delayed
     * reload.
     */
    private void exceptionHandler(Object data) {
        showTransLoading("");

        Toast toast = Toast.makeText(getApplicationContext(), "Couldn't connect to server. Please check your internet connection.", Toast.LENGTH_LONG);
        toast.show();

        reloadEverything(this);
    }

    /**
     * Builds one view per selector with a non-empty Images array; entries without images are
     * skipped. Handsets also show the title view.
     */
    private void loadHotels() {

        aQuery = new AQuery(this);
        LinearLayout layout = (LinearLayout) findViewById(R.id.list_hotels);

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, and the same params object is shared by every added view.
        params.setMargins(15, 30, 15, 30);

        int type;
        if (VHService.isTablet(SourceSelection.this)) {
            type = TYPE_TABLET;
        } else {
            type = TYPE_HANDSET;

            TextView tView = (TextView) findViewById(R.id.txt_title);
            tView.setVisibility(View.VISIBLE);
        }

        int delay=200;

        for (HotelSelector selector : hotelSelectors) {
            if (selector.imageArray != null && selector.imageArray.length() > 0)
            {
                final HotelSelectorView selectorView = new HotelSelectorView(this);
                selectorView.loadViewWithSelector(selector, type);
                layout.addView(selectorView, params);

                // Delay grows before use, so the first shown view starts fading in at 400 ms, the
                // second at 600 ms, the third at 800 ms, each over 500 ms.
                delay=delay + 200;

                selectorView.setAlpha(0);
                ObjectAnimator animator = ObjectAnimator.ofFloat(selectorView, "alpha", 1);
                animator.setDuration(500);
                animator.setStartDelay(delay);
                animator.start();
            }
        }

    }

    /**
     * One entry of the "sites" array: TargetURI becomes the definition URL on tap, Name and
     * ShortDescription fill the texts, Images supplies the picture and TrackerID selects the
     * analytics tracker.
     */
    private class HotelSelector {
        String targetURI;
        String shortDescriptionString;
        String nameString;
        JSONArray imageArray;

        private String trackerID;

        public HotelSelector() {

        }

        /**
         * Returns the ImageURL of the first entry whose Type equals type, or "" when none matches.
         * For example, with entries of Type 1 (URL a) and Type 2 (URL b), a tablet gets b. A
         * missing Type reads as 0 and matches neither device type. imageArray must be non-null,
         * which loadHotels checks before building a view.
         */
        public String getImageForType(int type) {
            String url = "";
            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject object = imageArray.optJSONObject(i);
                url = object.optString("ImageURL");
                int imageType = object.optInt("Type");
                if (type == imageType) {
                    return url;
                }
            }
            return "";
        }

        public String getTrackerID() {
            return trackerID;
        }

        public void setTrackerID(String trackerID) {
            this.trackerID = trackerID;
        }
    }

    private class HotelSelectorView extends RelativeLayout {

        /**
         * Cast to Activity in loadViewWithSelector to reach its layout inflater, so this view must
         * be built with an Activity context.
         */
        private Context mContext;

        public HotelSelectorView(Context context)
        {
            super(context);

            mContext = context;
        }


        public void loadViewWithSelector(final HotelSelector selector, int type) {
            LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Inflated without a parent and then added with explicit params, so the size comes
            // from those params.
            RelativeLayout relativeLayout = (RelativeLayout) mInflater.inflate(R.layout.hotel_selector_view, null);
            addView(relativeLayout, params);

            final ProgressBar progressBar = (ProgressBar) relativeLayout.findViewById(R.id.progress);
            ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.im_hotel);

            String urlString = selector.getImageForType(type);

            ImageOptions options = new ImageOptions();
            options.round = 15;
            options.targetWidth = imageView.getWidth();

            // The progress bar is shown while AQuery loads the image; round 15 rounds the image
            // corners.
            aQuery.id(imageView).progress(progressBar).image(urlString, options);
            VHService.log("Loading Image From:" + urlString);

            TextView titleTextView = (TextView) relativeLayout.findViewById(R.id.txt_title);
            titleTextView.setText(selector.nameString);

            TextView subTitleTextView = (TextView) relativeLayout.findViewById(R.id.txt_desc);
            subTitleTextView.setText(selector.shortDescriptionString);

            // A tap switches the analytics tracker to the site's TrackerID; if that throws
            // IllegalArgumentException, the error is logged, the tracker is left as it was and
            // loading still proceeds. The TargetURI is stored before loadInitConfigurations
            // because that method reads the definition URL from LocalConfiguration.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    VHService.log("GOOGLE TRACKER CHANGE TO 2: " + selector.getTrackerID());

                    final String definitionURL = selector.targetURI;
                    try {
                        VHService.getInstance().googleTracker = VHApplication.getAnalyticsTracker(selector.getTrackerID());
                    } catch (IllegalArgumentException e) {
                        VHService.logE("Getting google tracker failed", e);
                    }

                    VHService.log("Change Def URL TO:" + definitionURL);
                    LocalConfiguration.setDefinitionURL(definitionURL);

                    loadInitConfigurations();
                }
            });

        }

    }
}
