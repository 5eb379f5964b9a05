/*
 * Exercises the site keyword screen of SourceSelection with the keywordScreen flag of the
 * VHService singleton switched on. With no saved keyword the form asks for the key. A key the site
 * key service rejects leaves the "keyword" preference unset, while a known key is stored there and
 * points LocalConfiguration's source URL at that key's list. A keyword already in the preferences
 * selects that URL as soon as the screen starts. The second test needs HotelService's https
 * listener and trusts its PKCS12 certificate through AjaxCallback.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.androidquery.callback.AjaxCallback;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHService;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/** Job 3: the site keyword screen. */
public class SiteKeywordTest extends AppTestBase {

    @Test
    public void withoutASavedKeywordTheFormAsksForTheKey() {
        // The flag is set on the singleton before start, so the screen is created in keyword mode;
        // the assertions expect the prompt and field shown, with the error and the site tiles
        // hidden.
        VHService.getInstance().keywordScreen = true;
        SourceSelection selection = start(SourceSelection.class, null);
        assertEquals("Please enter your site key", ((android.widget.TextView) selection.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, selection.findViewById(R.id.edit_keyword).getVisibility());
        assertEquals(View.GONE, selection.findViewById(R.id.txt_error).getVisibility());
        assertEquals(View.GONE, selection.findViewById(R.id.hotel_selector_view).getVisibility());
    }

    @Test
    public void anUnknownKeyShowsTheErrorAndAKnownKeyIsSavedAndLoadsItsSites() throws Exception {
        // Starts HotelService's https listener on port 443. For a request with a valid X-Token it
        // answers demo/<key>.json with the site list when the key is in data/sitekeys.txt, and
        // with 404 for any other key.
        server.startSiteKeyService(443);
        // The server loads this same sitekeys.p12 with the same password; installing it as the
        // trust store of AjaxCallback's socket factory lets the app accept the listener's
        // certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/sitekeys.p12")) {
            trusted.load(in, "changeit".toCharArray());
        }
        AjaxCallback.setSSF(new SSLSocketFactory(trusted));
        VHService.getInstance().keywordScreen = true;
        SourceSelection selection = start(SourceSelection.class, null);
        EditText key = (EditText) selection.findViewById(R.id.edit_keyword);

        // An unknown key makes the listener answer 404, so the error text must appear and nothing
        // may be written under "keyword".
        key.setText("nosuchkey");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the error text", () -> selection.findViewById(R.id.txt_error).getVisibility() == View.VISIBLE);
        assertNull(preferences().getString("keyword", null));

        // A known key must be saved and set the source URL to that key's list under demo/.
        key.setText("palms");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the saved key", () -> "palms".equals(preferences().getString("keyword", null)));
        assertEquals("https://rest.sitekeys.example/demo/palms.json", LocalConfiguration.getSourceURL());
        // nextStarted reads the SourceSelection intent that the app starts after saving the key.
        // The reloaded screen must show two tiles, because the demo reply is the same sites.json
        // that holds two sites.
        settle(5100);
        SourceSelection reloaded = start(SourceSelection.class, nextStarted(SourceSelection.class));
        final ViewGroup list = (ViewGroup) reloaded.findViewById(R.id.list_hotels);
        waitFor("the key's site tiles", () -> list.getChildCount() == 2);
    }

    /**
     * Reads MyPreferences in private mode through the application context, which is where these
     * tests expect the app to keep the keyword.
     */
    private static SharedPreferences preferences() {
        return VHApplication.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void aSavedKeywordChoosesItsSiteList() {
        VHService.getInstance().keywordScreen = true;
        // commit, unlike apply, writes synchronously, so the keyword is in place before start
        // reads it.
        preferences().edit().putString("keyword", "palms").commit();
        start(SourceSelection.class, null);
        assertEquals("https://rest.sitekeys.example/demo/palms.json", LocalConfiguration.getSourceURL());
    }
}
