/*
 * Checks that analytics hits carry the tracker ID of the site chosen at selection. After a site is
 * selected and Welcome starts, the latest recorded hit must be Welcome's screen view. Adding a
 * product to the cart must then record an ORDER event labelled with the product's name, under the
 * same tracker ID.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mitavex.cartservice.VHCartService;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhactivity.WelcomeActivity;
import com.mitavex.vhmodel.VHCatalogueProduct;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Job 25: screens and events reach the analytics stand-in's tracker of the site chosen at selection. */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void screensAndEventsGoToTheTrackerOfTheChosenSite() throws Exception {
        // The list is fetched once and later indexed at its end, so the test relies on this same
        // list growing as hits are sent.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(VHApplication.getContext()).getSentHits();
        start(WelcomeActivity.class, selectSite());
        Map<String, String> screen = hits.get(hits.size() - 1);
        assertEquals("screenview", screen.get("&t"));
        assertEquals("Welcome", screen.get("&cd"));
        assertEquals("UA-4815162-1", screen.get("&tid"));

        // A product put in the cart, as the catalogue's add button does.
        VHCatalogueProduct product = new VHCatalogueProduct();
        // The event label below is expected to equal the Name given in this product's Contents
        // entry.
        product.updateFromJSONObject(new JSONObject("{\"Id\":\"club\",\"Contents\":[{\"LanguageId\":\"1\",\"Name\":\"Club sandwich\"}]}"));
        VHCartService.getInstance().addProductToCart(product);
        Map<String, String> event = hits.get(hits.size() - 1);
        assertEquals("event", event.get("&t"));
        assertEquals("ORDER", event.get("&ec"));
        assertEquals("AddProductToCart", event.get("&ea"));
        assertEquals("Club sandwich", event.get("&el"));
        assertEquals("UA-4815162-1", event.get("&tid"));
    }
}
