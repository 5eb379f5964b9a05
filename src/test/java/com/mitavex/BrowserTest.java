/*
 * Robolectric tests of the browser screen, opened from the Menu's website tile and from a
 * catalogue product's action. Each test opens the Menu through the base class, takes the intent
 * the Menu started, and starts BrowserActivity with it. The shadow WebView loads nothing itself,
 * so finishLoading plays the engine's callbacks by hand. The assertions then read the shadow's
 * last loaded address, the address field, and whether the stop, refresh and progress views are
 * shown before and after those callbacks.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.mitavex.vhactivity.BrowserActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogue;
import com.mitavex.vhmodel.VHCatalogueProduct;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHService;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 16: the browser opens a page served from this machine, with its controls. */
public class BrowserTest extends MenuTestBase {

    /** The web engine's part when a page has loaded: full progress, then the page finished. */
    private static void finishLoading(WebView web) {
        // The clients are taken from the shadow, so these are the ones the activity registered on
        // the view. Progress reaches 100 first, then onPageFinished is called with the view's
        // current address, as a real load would report them.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    /**
     * Returns VISIBLE, INVISIBLE or GONE for the view with the given id. A missing view makes
     * findViewById return null, so this throws and the test fails.
     */
    private static int visibility(BrowserActivity browser, int id) {
        return browser.findViewById(id).getVisibility();
    }

    @Test
    public void theWebsiteTileOpensThePageWithTheAddressBarAndTheControls() throws Exception {
        tapTile(openMenu(), "Our Website");
        // nextStarted takes the intent the tile started, so the browser receives the same extras
        // the tile put in.
        BrowserActivity browser = start(BrowserActivity.class, nextStarted(BrowserActivity.class));
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        EditText address = (EditText) browser.findViewById(R.id.txt_url);
        String page = server.baseUrl() + "files/hotel.html";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Reads the page straight from the test server, outside the WebView, to check that the
        // address really serves the expected page.
        assertTrue(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Sunset Palms Hotel</title>"));
        assertTrue(address.isEnabled());
        assertEquals(page, address.getText().toString());
        // Until finishLoading runs, the page still counts as loading, so stop is shown.
        assertEquals(View.VISIBLE, visibility(browser, R.id.btn_stop));

        finishLoading(web);
        assertEquals(View.VISIBLE, visibility(browser, R.id.btn_refresh));
        // INVISIBLE rather than GONE, so the stop button keeps its place in the layout.
        assertEquals(View.INVISIBLE, visibility(browser, R.id.btn_stop));

        // An address typed without its scheme loads over http.
        String other = server.baseUrl() + "files/menu.pdf.html";
        address.setText(other.substring("http://".length()));
        // Only the ACTION_DOWN of Enter is sent, and that alone must submit the address.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(other, shadowOf(web).getLastLoadedUrl());

        // Pushing both entries leaves the history on other, with page one step back, so back and
        // forward have somewhere to go.
        shadowOf(web).pushEntryToHistory(page);
        shadowOf(web).pushEntryToHistory(other);
        browser.findViewById(R.id.btn_navback).performClick();
        // Back and forward move along the pushed entries, and getUrl reports the entry reached.
        assertEquals(page, web.getUrl());
        browser.findViewById(R.id.btn_navfwd).performClick();
        assertEquals(other, web.getUrl());
    }

    @Test
    public void afterAPauseAndResumeTheAddressBarFollowsTheLinks() throws Exception {
        tapTile(openMenu(), "Our Website");
        // The controller is kept so the test can drive pause and resume itself. setup runs the
        // activity through create, start and resume.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, nextStarted(BrowserActivity.class)).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.web_view);
        finishLoading(web);
        // The page is finished again after the resume, as the engine would report it. The address
        // field must go on following what the web view loads.
        controller.pause().resume();
        finishLoading(web);

        // A link followed in the page.
        String other = server.baseUrl() + "files/menu.pdf.html";
        // Calling loadUrl on the view, not through the address field, acts as a link followed
        // inside the page. The field's text can then only change through the finished callback.
        web.loadUrl(other);
        finishLoading(web);
        assertEquals(other, ((EditText) controller.get().findViewById(R.id.txt_url)).getText().toString());
    }

    @Test
    public void anHttpProductTargetOpensItsPageWithoutTheAddressBar() throws Exception {
        MenuActivity menu = openMenu();
        // Item 3 of the hotel's navigation items is taken as the guide.
        // fetchContentForNavigationItem hands its reply to successBlock.
        VHGenericNavigableItem guide = VHService.getInstance().hotelDefinition.navigableItems.get(3);
        final VHCatalogue catalogue = new VHCatalogue();
        VHService.getInstance().fetchContentForNavigationItem(guide, new Block() {
            @Override
            public void successBlock(Object data) {
                try {
                    // The reply's Catalogue object is parsed into the shared catalogue. A parse
                    // error is rethrown as an AssertionError.
                    catalogue.updateFromJSONObject(new JSONObject(data.toString()).getJSONObject("Catalogue"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void failureBlock(Object data) {
            }
        });
        // The callback may run after fetchContentForNavigationItem returns, so the test waits
        // until both groups are filled.
        waitFor("the guide", () -> catalogue.groups.size() == 2);
        // The third product of the second group is the one whose action address is an http page.
        VHCatalogueProduct website = catalogue.groups.get(1).products.get(2);
        assertEquals("Our website", website.getName());

        // What the product's action button does in the catalogue screens.
        VHIntentService.actionProduct(menu, website);
        BrowserActivity browser = start(BrowserActivity.class, nextStarted(BrowserActivity.class));
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "files/hotel.html", shadowOf(web).getLastLoadedUrl());
        // When opened for a product, the address field is disabled, so no other address can be
        // typed.
        assertFalse(browser.findViewById(R.id.txt_url).isEnabled());
        finishLoading(web);
        // Once the page has finished, the linear progress bar is GONE.
        assertEquals(View.GONE, visibility(browser, R.id.progress_linear_addressbar));

        // A product without an action address: refresh has nothing to load.
        IntentHelper.addObjectForKey(new VHCatalogueProduct(), "KEY_NAVITEM");
        BrowserActivity empty = start(BrowserActivity.class, new Intent(menu, BrowserActivity.class));
        empty.findViewById(R.id.btn_refresh).performClick();
        // The refresh found nothing to load, so the shadow still has no last loaded address.
        assertEquals(null, shadowOf((WebView) empty.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
