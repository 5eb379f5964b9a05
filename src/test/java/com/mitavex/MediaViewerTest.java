/*
 * Drives the media viewer the way a guest reaches it. openThePicture opens the Menu, logs in,
 * loads message m2 on the phone messages screen, taps its second attachment tile and returns the
 * intent that tap started. Both tests build MediaActivity from that intent. The first swipes back
 * to the PDF page and taps to close, and the second saves, destroys and rebuilds the activity.
 * picture and attachments reach into the pager pages with find, a depth-first search for the first
 * view of a given class.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mitavex.vhactivity.MediaActivity;
import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.MessagePhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhservice.VHIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 12: the media viewer, from a message's attachments. */
public class MediaViewerTest extends FromMenuTestBase {

    @Test
    public void aTappedAttachmentOpensAtItsIndexSwipesAndATapCloses() throws Exception {
        MediaActivity media = start(MediaActivity.class, openThePicture());
        ViewPager pager = (ViewPager) media.findViewById(R.id.pager);
        // The viewer opens at index 1 because the tapped tile is child 1 of the attachments strip.
        assertEquals(1, pager.getCurrentItem());
        waitFor("the picture", () -> picture(media) != null);

        // A swipe to the right shows the menu, as a web page.
        long time = SystemClock.uptimeMillis();
        int width = pager.getWidth();
        // Seven events: i = 0 is the down, 1 to 5 are moves and 6 is the up. x runs from 0.1 to
        // 0.88 of the width (0.1 + 0.13 × 6) over 120 ms, a rightward drag that pages back to
        // index 0.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, width * (0.1f + 0.13f * i), 100, 0));
        }
        // The pager settles on its target page when the up arrives, so the index is already 0
        // before any waiting.
        assertEquals(0, pager.getCurrentItem());
        // Gives page 0's WebView time to be built and load before its last URL is read.
        settle(200);
        assertEquals(server.baseUrl() + "files/menu.pdf.html", Shadows.shadowOf(find(page(pager, 0), WebView.class)).getLastLoadedUrl());

        // A tap closes the viewer.
        WebView page = find(page(pager, 0), WebView.class);
        // A down and an up 50 ms apart and only 2 px apart read as a tap rather than a drag.
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 102, 100, 0));
        assertTrue(media.isFinishing());
    }

    @Test
    public void aRotatedViewerStillShowsThePicture() throws Exception {
        Intent intent = openThePicture();
        ActivityController<MediaActivity> shown = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        waitFor("the picture", () -> picture(shown.get()) != null);
        Bundle state = new Bundle();
        // The state is saved before the teardown, so the bundle holds what a rotation would hand
        // the new activity.
        shown.saveInstanceState(state).pause().stop().destroy();
        // The system builds the screen again from its saved state.
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, intent).setup(state).get();
        waitFor("the picture again", () -> picture(media) != null);
        // The index is still 1 after the rebuild, and the rebuilt activity does not close itself.
        assertEquals(1, ((ViewPager) media.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(media.isFinishing());
    }

    /** The picture of the viewer's second page, once shown. */
    private static Object picture(MediaActivity media) {
        // Page 1 is the picture's page. The result stays null until an ImageView exists there and
        // has a drawable, which is what the waits poll for.
        ImageView image = find(page((ViewPager) media.findViewById(R.id.pager), 1), ImageView.class);
        return image == null ? null : image.getDrawable();
    }

    /** Opens message m2 and taps its second attachment, a picture; returns the viewer's intent. */
    private static Intent openThePicture() throws Exception {
        MenuActivity menu = openMenu();
        logIn();
        VHIntentService.loadMessageActivity(menu, "m2");
        MessagePhoneActivity messages = start(MessagePhoneActivity.class, nextStarted(MessagePhoneActivity.class));
        // The message's attachments: the menu (a PDF) and a picture; a tap on the picture.
        waitFor("the attachments", () -> attachments(messages) != null && attachments(messages).getChildCount() == 2);
        find(attachments(messages).getChildAt(1), ImageView.class).performClick();
        return nextStarted(MediaActivity.class);
    }

    /** The attachments of the message on show. */
    private static ViewGroup attachments(MessagePhoneActivity messages) {
        ViewPager pager = (ViewPager) messages.findViewById(R.id.msg_pager);
        // While the pager has no adapter there is no page yet. Returning null keeps the polled
        // condition false instead of throwing.
        View page = pager.getAdapter() == null ? null : page(pager, pager.getCurrentItem());
        return page == null ? null : (ViewGroup) page.findViewById(R.id.media_layout);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a matching root wins over any
        // descendant.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the walk at leaf views, which get no loop
        // at all.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
