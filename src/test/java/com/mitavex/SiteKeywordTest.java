package com.mitavex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHService;

import org.junit.Test;

/** Job 3: the site keyword screen. */
public class SiteKeywordTest extends AppTestBase {

    @Test
    public void withoutASavedKeywordTheFormAsksForTheKey() {
        VHService.getInstance().keywordScreen = true;
        SourceSelection selection = start(SourceSelection.class, null);
        assertEquals("Please enter your site key", ((android.widget.TextView) selection.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, selection.findViewById(R.id.edit_keyword).getVisibility());
        assertEquals(View.GONE, selection.findViewById(R.id.txt_error).getVisibility());
        assertEquals(View.GONE, selection.findViewById(R.id.hotel_selector_view).getVisibility());
    }

    @Test
    public void aSavedKeywordChoosesItsSiteList() {
        VHService.getInstance().keywordScreen = true;
        VHApplication.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("keyword", "palms").commit();
        start(SourceSelection.class, null);
        assertEquals("https://rest.sitekeys.example/demo/palms.json", LocalConfiguration.getSourceURL());
    }
}
