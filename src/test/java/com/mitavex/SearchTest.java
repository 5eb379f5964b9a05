/*
 * Robolectric tests of the search flow. On a phone the menu's search tile opens the system search
 * dialog, and on a tablet the action bar's search item does. The term is typed into the dialog's
 * SearchView and submitted; that starts SearchActivity, whose result count and rows are checked
 * before the only row is tapped. ShadowSearchService is installed for the whole class through
 * @Config. It gives the search dialog real searchable settings from the manifest, which the dialog
 * needs before it can submit anything. The last test starts SearchActivity directly against a
 * reply that has no results.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.mitavex.vhactivity.CatalogueActivity;
import com.mitavex.vhactivity.CataloguePhoneActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SearchActivity;

import com.mitavex.vhservice.VHService;

import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/** Job 13: the search tile and the action bar's search item, the results, a tap on one. */
@Config(shadows = SearchTest.ShadowSearchService.class)
public class SearchTest extends MenuTestBase {

    /**
     * As Android's search service, finds a screen's searchable in the manifest: its own, else that
     * of the activity its android.app.default_searchable names (Robolectric's finds none).
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchService extends ShadowSearchManager {
        /**
         * Looks up the component's activity info with its meta-data. If that meta-data names an
         * android.app.default_searchable activity, the lookup moves to that activity in the same
         * package. The android.app.searchable XML is then loaded and passed to SearchableInfo's
         * hidden static getActivityMetaData, called by reflection. The result is null when there
         * is no XML or the activity cannot be found.
         */
        @Implementation
        @Override
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            try {
                PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
                ActivityInfo info = packages.getActivityInfo(component, PackageManager.GET_META_DATA);
                String named = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
                if (named != null) {
                    // The named class is used as the manifest gives it, with the package of the
                    // component that asked.
                    info = packages.getActivityInfo(new ComponentName(component.getPackageName(), named), PackageManager.GET_META_DATA);
                }
                XmlPullParser xml = info.loadXmlMetaData(packages, "android.app.searchable");
                return xml == null ? null : ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                        ClassParameter.from(XmlPullParser.class, xml),
                        ClassParameter.from(ComponentName.class, new ComponentName(info.packageName, info.name)));
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown component is treated like one with no searchable, and the dialog then
                // has nothing to submit to.
                return null;
            }
        }
    }

    /** Types the term into the search dialog that shows and submits it; returns the results screen. */
    private static SearchActivity search(String term) throws Exception {
        // The SearchView lives in a platform layout, so its id is looked up by name in the
        // "android" package rather than through the app's R class.
        View field = ShadowDialog.getLatestDialog().findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
        ((SearchView) field).setQuery(term, true);
        Intent intent = nextStarted(SearchActivity.class);
        // The query extra must match the typed term exactly, which the first test relies on for
        // its "&".
        assertEquals(term, intent.getStringExtra(SearchManager.QUERY));
        SearchActivity results = start(SearchActivity.class, intent);
        ListView list = (ListView) results.findViewById(R.id.search_result);
        // Results arrive asynchronously, so the helper returns only after the list has at least
        // one row.
        waitFor("the results", () -> list.getChildCount() > 0);
        return results;
    }

    /** Checks the count and the first row's title and subtitle, then taps that row. */
    private static void tapTheOnlyResult(SearchActivity results, String title, String subtitle) {
        // The label reads "N result(s)". Each caller expects exactly one match here.
        assertEquals("1 result(s)", text(results, R.id.txt_number_of_results));
        ListView list = (ListView) results.findViewById(R.id.search_result);
        assertEquals(title, text(list.getChildAt(0), R.id.txt_row_title));
        assertEquals(subtitle, text(list.getChildAt(0), R.id.txt_row_subtitle));
        // Passes the row, position 0 and the adapter's id for that position, which fires the
        // list's OnItemClickListener just as a real tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    }

    @Test
    public void theSearchTileSendsTheTermIntactAndATapOpensTheResult() throws Exception {
        MenuActivity menu = openMenu();
        tapTile(menu, "Search");

        // Sent as it stands, the service would read the keyword "room " and find five results.
        SearchActivity results = search("room & returned");
        assertEquals("Search results", text(results, R.id.txt_title));
        tapTheOnlyResult(results, "Laundry", "Housekeeping");
        // A phone opens a catalogue result in CataloguePhoneActivity; the tablet test below
        // expects CatalogueActivity instead.
        nextStarted(CataloguePhoneActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theActionBarSearchItemOpensTheResultsOnATablet() throws Exception {
        MenuActivity menu = openMenu();
        tapActionItem(menu, "Search");

        tapTheOnlyResult(search("rooftop pool"), "Rooftop pool", "Facilities");
        nextStarted(CatalogueActivity.class);
    }

    @Test
    public void aReplyWithoutResultsShowsNone() throws Exception {
        MenuActivity menu = openMenu();
        // The site list answers in place of the search: a reply without its results.
        VHService.getInstance().hotelDefinition.searchUrl = new URL(server.baseUrl() + "sites.json");
        // Skips the dialog and starts the results screen directly with a QUERY extra.
        SearchActivity results = start(SearchActivity.class, new Intent(menu, SearchActivity.class).putExtra(SearchManager.QUERY, "pool"));
        // The request is asynchronous, so the test polls until the count label reads "0
        // result(s)".
        waitFor("the count", () -> text(results, R.id.txt_number_of_results).equals("0 result(s)"));
    }
}
