/*
 * Robolectric tests of the phone and tablet map screens opened from the Menu's map item, plus one
 * parsing check of VHMap. Both screen tests hand their activity to exercise. It finds the map
 * through the fragment with id map and reads the marker list and the camera move by reflection on
 * the map object. The phone passes row clicks and a 30 px focus offset; the tablet passes touches
 * on group rows and no offset. exercise then follows a fixed order: rows, group filter, focus,
 * popover, dialing, back, and a second focus.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mitavex.vhactivity.MapsActivity;
import com.mitavex.vhactivity.MapsPhoneActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHMap;
import com.mitavex.vhservice.VHIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.Consumer;

/**
 * Job 10: the map screens on the sample map data, through the maps stand-in: markers, the group
 * filter (a group with no locations among them), focusing a location, its popover and actions.
 */
public class MapsTest extends FromMenuTestBase {

    @Test
    public void phoneMap() throws Exception {
        // navItem picks the map entry from the Menu's items, and loadActivity starts its screen
        // from the Menu.
        VHIntentService.loadActivity(openMenu(), navItem("nav-map"));
        // A focused location sits 30 px above the map's centre.
        exercise(start(MapsPhoneActivity.class, nextStarted(MapsPhoneActivity.class)), View::performClick, 30);
    }

    @Test
    public void aDragDuringThePhoneMapsFirstCameraMoveStillListsThePlaces() throws Exception {
        VHIntentService.loadActivity(openMenu(), navItem("nav-map"));
        MapsPhoneActivity maps = start(MapsPhoneActivity.class, nextStarted(MapsPhoneActivity.class));
        // Waits until the map holds a camera animation with a callback, meaning the first camera
        // move has started and not yet called back.
        waitFor("the first camera move", () -> {
            Object move = ReflectionHelpers.getField(map(maps).getMap(), "cameraAnimation");
            return move != null && ReflectionHelpers.getField(move, "callback") != null;
        });
        View mapView = map(maps).getView();
        long now = SystemClock.uptimeMillis();
        // A down, a move and an up with the same event times drag across the map while that first
        // move is still running.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 200, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 200, 0));
        ViewGroup rows = (ViewGroup) maps.findViewById(R.id.locationPoints);
        // Five rows, one for each location of the sample data, must still appear after the drag.
        waitFor("location rows", () -> rows.getChildCount() == 5);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletMap() throws Exception {
        VHIntentService.loadActivity(openMenu(), navItem("nav-map"));
        // The tablet's group rows take taps as touches.
        MapsActivity maps = start(MapsActivity.class, nextStarted(MapsActivity.class));
        // An offset of 0 means the focused location is expected at the map's centre.
        exercise(maps, group -> tap(group, 10, 10), 0);

        // The selected row's black text reads on its background, even laid over black, which tells it from the others.
        ViewGroup rows = (ViewGroup) maps.findViewById(R.id.locationPoints);
        View selected = withText(rows, R.id.txt_title, "The Broad");
        // The row background is a ColorDrawable, and its alpha channel matters for what is shown.
        int background = ((ColorDrawable) selected.findViewById(R.id.bg_imageview).getBackground()).getColor();
        float alpha = Color.alpha(background) / 255f;
        // Multiplying each channel by alpha gives the colour as shown over black. For example, red
        // 255 at alpha 128 shows as red 128.
        int shown = Color.rgb((int) (Color.red(background) * alpha), (int) (Color.green(background) * alpha), (int) (Color.blue(background) * alpha));
        int text = ((TextView) selected.findViewById(R.id.txt_title)).getCurrentTextColor();
        // The shown background is the brighter side and the text colour the darker, so their
        // contrast ratio must reach 4.5.
        assertTrue((Color.luminance(shown) + 0.05) / (Color.luminance(text) + 0.05) >= 4.5);
        View other = withText(rows, R.id.txt_title, "The Getty Center").findViewById(R.id.bg_imageview);
        // The selected row's background colour differs from an unselected row's.
        assertNotEquals(background, ((ColorDrawable) other.getBackground()).getColor());
    }

    /** A location whose group the service did not send is left out; the others sort by their group's name. */
    @Test
    public void aLocationOfAGroupNotSentIsLeftOut() throws Exception {
        selectSite();
        VHMap map = new VHMap();
        // Groups arrive as b (Beaches) then a (Art), and location 2 points at group x, which the
        // data does not contain.
        map.updateFromJSONObject(new JSONObject("{\"MapGroups\":[{\"Id\":\"b\",\"Contents\":[{\"LanguageId\":\"1\",\"Name\":\"Beaches\"}]},"
                + "{\"Id\":\"a\",\"Contents\":[{\"LanguageId\":\"1\",\"Name\":\"Art\"}]}],"
                + "\"MapLocations\":[{\"Id\":\"1\",\"GroupId\":\"b\"},{\"Id\":\"2\",\"GroupId\":\"x\"},{\"Id\":\"3\",\"GroupId\":\"a\"}]}"));
        // Location 2 is dropped, leaving locations 1 and 3.
        assertEquals(2, map.mapLocations.size());
        // Sorting by group name puts Art's location 3 before Beaches' location 1, even though it
        // came last.
        assertEquals("3", map.mapLocations.get(0).id);
    }

    private static void exercise(FragmentActivity maps, Consumer<View> tapGroup, int focusOffset) throws Exception {
        ViewGroup rows = (ViewGroup) maps.findViewById(R.id.locationPoints);
        waitFor("location rows", () -> rows.getChildCount() == 5);
        // The map object keeps its markers in a private list read by reflection. The same list is
        // checked again after each filter.
        List<Marker> markers = ReflectionHelpers.getField(map(maps).getMap(), "markers");
        assertEquals("5 locations and the hotel", 6, markers.size());

        // The group filter hides the other groups' markers and rebuilds the list.
        ViewGroup groups = (ViewGroup) maps.findViewById(R.id.locationGroups);
        // Culture has three locations: three rows, and four visible markers counting the hotel.
        tapGroup.accept(withText(groups, R.id.txt_group_name, "Culture"));
        waitFor("the culture rows", () -> rows.getChildCount() == 3);
        assertEquals(4, markers.stream().filter(Marker::isVisible).count());
        tapGroup.accept(withText(groups, R.id.txt_group_name, "Beaches"));
        // Beaches has no locations, so the list empties and only the hotel marker stays visible.
        waitFor("no rows for a group with no locations", () -> rows.getChildCount() == 0);
        assertEquals("the hotel", 1, markers.stream().filter(Marker::isVisible).count());
        tapGroup.accept(withText(groups, R.id.txt_group_name, "Culture"));
        waitFor("the culture rows", () -> rows.getChildCount() == 3);
        settle(2500);

        // Focusing a location opens its info window, and a tap on that opens the popover.
        withText(rows, R.id.txt_title, "The Getty Center").performClick();
        // findFirst().get() throws if no marker carries that title, which fails the test.
        Marker getty = markers.stream().filter(m -> m.getTitle().equals("The Getty Center")).findFirst().get();
        assertTrue(getty.isInfoWindowShown());
        settle(1500);
        View mapView = map(maps).getView();
        // The info window sits above the marker. The tap aims at the focused point (the centre
        // minus focusOffset), then above the icon's height and 10 px more. With a 40 px icon on
        // the phone, that is the centre minus 30, minus 40, minus 10: 80 px above the centre.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - focusOffset - getty.getIconBitmap().getHeight() - 10);
        // The popover is the view two parents above its top layer.
        View popover = (View) maps.findViewById(R.id.layer_top).getParent().getParent();
        assertEquals(View.VISIBLE, popover.getVisibility());
        assertEquals("The Getty Center", text(popover, R.id.txt_title));
        assertEquals("Culture", text(popover, R.id.txt_subtitle));
        assertEquals("Art and gardens", text(popover, R.id.txt_short));
        assertEquals("European paintings, gardens and a tram up the hill.", text(popover, R.id.txt_long));
        waitFor("the image", () -> ((ImageView) popover.findViewById(R.id.top_image)).getDrawable() != null);
        // Its directions data gives the call, web and directions actions.
        assertEquals(View.VISIBLE, popover.findViewById(R.id.actionsContainer).getVisibility());
        assertEquals(View.VISIBLE, popover.findViewById(R.id.actionWeb).getVisibility());
        assertEquals(View.VISIBLE, popover.findViewById(R.id.actionDirections).getVisibility());
        // The action row is laid out on the screen, and a tap on Call dials.
        View call = popover.findViewById(R.id.actionCall);
        // A non-zero height shows the action row was laid out, which the window tap below relies
        // on.
        assertTrue(popover.findViewById(R.id.actionsContainer).getHeight() > 0);
        int[] at = new int[2];
        // getLocationInWindow gives the Call view's top-left corner in window coordinates. Tapping
        // its centre through the decor view sends the touch down the whole view tree.
        call.getLocationInWindow(at);
        tap(maps.getWindow().getDecorView(), at[0] + call.getWidth() / 2f, at[1] + call.getHeight() / 2f);
        settle(100);
        // Dialing starts an intent whose data is the tel: address from the location's data.
        assertEquals("tel:5550100000", shadowOf(maps).getNextStartedActivity().getDataString());

        // Back closes the popover; a second tap on a focused row opens it: no directions data, no actions.
        maps.onBackPressed();
        // Back hides the popover as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, popover.getVisibility());
        withText(rows, R.id.txt_title, "The Broad").performClick();
        settle(1500);
        // The first click focused the row. After the settle, a second click on the already focused
        // row opens the popover.
        withText(rows, R.id.txt_title, "The Broad").performClick();
        assertEquals("The Broad", text(popover, R.id.txt_title));
        // Without directions data the actions container is GONE.
        assertEquals(View.GONE, popover.findViewById(R.id.actionsContainer).getVisibility());
    }

    private static View withText(ViewGroup parent, int id, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View label = parent.getChildAt(i).findViewById(id);
            if (text.equals(((TextView) label).getText().toString())) {
                // Returns the whole row, not the label, so callers can click it or search inside
                // it.
                return parent.getChildAt(i);
            }
        }
        throw new AssertionError("No " + text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static SupportMapFragment map(FragmentActivity activity) {
        // The map fragment is found by its id through the support fragment manager.
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, with no move between them, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
