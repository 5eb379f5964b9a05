/*
 * Fetches search results for the intent's "query" extra through VHService, parses the JSON reply
 * into VHSearchResultsItem objects, then shows a localized count and a list whose rows open their
 * target screen through VHIntentService. onCreate puts up a loading overlay before the request,
 * and showSearchResult removes it once the list is bound. On a failed request or a parse error,
 * onBackPressed is called instead. mResultsItems is shared by the success callback, the adapter
 * and the click listener. One AndroidQuery options object, created in onCreate, is reused for
 * every row image.
 */
package com.mitavex.vhactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhmodel.VHSearchResultsItem;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that fetches and lists the search results for the query
 * passed in the intent.
 */
public class SearchActivity extends VHActivityWithHeader {

    /**
     * Holds this activity; the adapter casts it back to Activity to get a layout inflater, and the
     * click listener passes it to VHIntentService.
     */
    Context mContext;
    // The following members are for the AndroidQuery library for retrieving images
    AQuery aQuery;
    /**
     * Shared by all rows; getView overwrites its targetWidth before each image request.
     */
    ImageOptions mImageOptions;
    private TextView mResultsTextView;
    private ListView mSearchlistView;
    /**
     * Null until the success callback builds it, which is why the adapter and click listener are
     * attached only in showSearchResult.
     */
    private ArrayList<VHSearchResultsItem> mResultsItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Send to analytics
        VHService.getInstance().sendScreen("Search Results");

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_search);
        mContext = this;
        // setup layout

        TextView titleTextView = (TextView) findViewById(R.id.txt_title);
        titleTextView.setText(VHLanguageService.getInstance().stringForKey("SEARCH_RESULTS_TITLE"));

        titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

        mResultsTextView = (TextView) findViewById(R.id.txt_number_of_results);
        mSearchlistView = (ListView) findViewById(R.id.search_result);

        // On phones the search icon is pinned to the parent edge given by
        // getRelativeLayoutAlignParent(true), so its side follows the language direction.
        if (!VHService.isTablet(mContext)) {
            ImageView imgSearch = (ImageView) findViewById(R.id.imgSearch);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgSearch.getLayoutParams();
            layoutParams.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
            imgSearch.setLayoutParams(layoutParams);
        }

        // Stays up until showSearchResult calls hideLoading; on failure the activity backs out
        // instead.
        showTransLoading("");
        String query = getIntent().getStringExtra("query");
        getSearchResults(query);

        // Setup AndroidQuery library:
        aQuery = new AQuery(mContext);
        mImageOptions = new ImageOptions();
        mImageOptions.memCache = true;
    }

    private void getSearchResults(final String query) {
        VHService.getInstance().fetchSearchResultsForSearchTerm(query, new Block() {

            @Override
            public void successBlock(Object object) {
                try {
                    VHService.log("Search Results:" + object);
                    // A fresh list for each reply, so a repeated callback replaces the results
                    // rather than appending to them.
                    mResultsItems = new ArrayList<VHSearchResultsItem>();

                    // Parses the reply's string form, so the callback object may be any type that
                    // prints as JSON object text; invalid text throws and is caught below.
                    JSONObject jsonObject = new JSONObject(object.toString());

                    JSONArray jsonArray = jsonObject.optJSONArray("SearchResults");
                    // An empty or missing array still shows the screen, with a count of 0.
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            VHSearchResultsItem searchResultItem = new VHSearchResultsItem();
                            // optJSONObject yields null for an element that is not an object, and
                            // that null is passed on as is.
                            searchResultItem.updateFromJSONObject(jsonArray.optJSONObject(i));
                            mResultsItems.add(searchResultItem);
                        }
                    }
                    showSearchResult();
                } catch (Exception exception) {
                    VHService.logE(exception);
                    onBackPressed();
                }
            }

            @Override
            public void failureBlock(Object object) {
                // The user gets no message; the screen is simply closed.
                onBackPressed();
            }
        });

    }

    private void showSearchResult() {
        String resultsString = VHLanguageService.getInstance().stringForKey("SEARCH_RESULTS_COUNT");
        // Every "%i" is replaced. For example, a template "%i results" with 3 items becomes "3
        // results", and an empty reply shows 0.
        resultsString = resultsString.replace("%i", "" + mResultsItems.size());
        mResultsTextView.setText(resultsString);
        mResultsTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

        SearchListAdapter searchListAdapter = new SearchListAdapter();
        mSearchlistView.setAdapter(searchListAdapter);
        mSearchlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used directly as the index into mResultsItems, because no
                // header views are added to the list.
                VHSearchResultsItem resultItem = mResultsItems.get(position);
                VHIntentService.loadActivity(mContext, resultItem);
            }
        });

        hideLoading();
    }

    private class SearchListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mResultsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mResultsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0; the click listener works from position, not from id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder = null;
            // Only a newly inflated row looks up its child views; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.search_row, null);
                rowHolder = new RowHolder();
                rowHolder.titleTextView = (TextView) convertView.findViewById(R.id.txt_row_title);
                rowHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.txt_row_subtitle);
                rowHolder.imView = (ImageView) convertView.findViewById(R.id.im_search_item);

                convertView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) convertView.getTag();
            }

            VHSearchResultsItem vhSearchResultsItem = mResultsItems.get(position);
            // result name is a ">" separated path; last part is the title, the one before it the subtitle
            String[] separated = vhSearchResultsItem.searchResultName.split(">");
            // Resetting to a space stops a recycled row from keeping the previous item's text. For
            // example, "Hotel > Spa > Massage" gives title "Massage" and subtitle "Spa", while
            // "Spa >" splits to one part, so its subtitle stays blank.
            rowHolder.titleTextView.setText(" ");
            rowHolder.subTitleTextView.setText(" ");
            // A name made only of ">" characters splits into an empty array, so this guard leaves
            // the title blank.
            if (separated.length > 0) {
                rowHolder.titleTextView.setText(separated[separated.length - 1].trim());
            }
            if (separated.length > 1) {
                rowHolder.subTitleTextView.setText(separated[separated.length - 2].trim());
            }
            rowHolder.titleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
            rowHolder.subTitleTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

            // Images load only for a non-empty URL, using the memory-cached options set in
            // onCreate; a recycled row without one is cleared. The target width is the view's
            // current width.
            if (vhSearchResultsItem.searchResultImageUrl.length() > 0) {
                // On a freshly inflated row this is 0, because the row has not been measured yet.
                mImageOptions.targetWidth = rowHolder.imView.getWidth();
                aQuery.id(rowHolder.imView).image(vhSearchResultsItem.searchResultImageUrl, mImageOptions);
            } else {
                rowHolder.imView.setImageDrawable(null);
            }
            return convertView;
        }

    }

    /**
     * Caches a row's child views; getView stores it as the row's tag.
     */
    private class RowHolder {
        TextView titleTextView;
        TextView subTitleTextView;
        ImageView imView;
    }

}
