/*
 * Checks the weather feature reached from the Menu. openWeather waits for a visible weather_layout
 * in the Menu's pager, checks the tile's first-forecast temperatures and icon, taps it, and waits
 * for WeatherActivity's fifth day. The tests then read the first and the last day, comparing the
 * first day's name with today in America/Los_Angeles in UK English. The last test aims the weather
 * item at a document that is not JSON and expects fetchWeather to call only its failure block, and
 * only once.
 */
package com.mitavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import com.mitavex.vhactivity.MenuActivity;
import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.WeatherActivity;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHNavigationItemFeature;
import com.mitavex.vhservice.VHService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 15: the Menu's weather tile shows the first forecast and opens the five days. */
public class WeatherTest extends MenuTestBase {

    /** Waits for the weather tile to show the forecast, checks it and taps it; returns the weather screen. */
    private static WeatherActivity openWeather() throws Exception {
        MenuActivity menu = openMenu();
        // A visible weather_layout marks the tile once its forecast has arrived; its parent is the
        // tile that holds the temperatures and the icon.
        Predicate<View> forecast = v -> v.getId() == R.id.weather_layout && v.getVisibility() == View.VISIBLE;
        waitFor("the forecast on the weather tile", () -> find(menu.findViewById(R.id.pager), forecast) != null);
        View tile = (View) find(menu.findViewById(R.id.pager), forecast).getParent();
        // HotelService computes Fahrenheit as round(C * 9 / 5.0 + 32), so 26 gives 78.8, shown
        // here as 79°F.
        assertEquals("26°C", text(tile, R.id.txt_left));
        assertEquals("79°F", text(tile, R.id.txt_right));
        assertNotNull(((ImageView) tile.findViewById(R.id.im_weather)).getDrawable());

        tap(tile);
        WeatherActivity weather = start(WeatherActivity.class, nextStarted(WeatherActivity.class));
        // The wait ends when the fifth item contains a txt_day view.
        waitFor("the five forecasts", () -> ((View) weather.findViewById(R.id.weather_item5)).findViewById(R.id.txt_day) != null);
        assertEquals("Weather", text(weather, R.id.txt_title));
        return weather;
    }

    @Test
    public void theWeatherTileShowsTheFirstForecastAndOpensAllFive() throws Exception {
        View today = openWeather().findViewById(R.id.weather_item1);
        // HotelService dates the first forecast at noon today in the definition's time zone, so
        // the expected day is computed in that zone rather than the machine's; near midnight the
        // two dates can differ.
        String day = LocalDate.now(ZoneId.of("America/Los_Angeles")).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.UK);
        assertEquals(day, text(today, R.id.txt_day));
        assertEquals("Sunny", text(today, R.id.txt_condition));
        assertEquals("26°C", text(today, R.id.txt_maxC));
        assertEquals("16°C", text(today, R.id.txt_minC));
        // The same conversion as the tile: 16°C gives 60.8, rounded to 61°F.
        assertEquals("79°F", text(today, R.id.txt_maxF));
        assertEquals("61°F", text(today, R.id.txt_minF));
        assertNotNull(((ImageView) today.findViewById(R.id.im_weather)).getDrawable());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theTabletSlidesTheDaysInInTheirOrder() throws Exception {
        // On the tablet configuration the fifth slot must still hold the last forecast, Cloudy at
        // 22°C, which shows that the days keep their order.
        View last = openWeather().findViewById(R.id.weather_item5);
        assertEquals("Cloudy", text(last, R.id.txt_condition));
        assertEquals("22°C", text(last, R.id.txt_maxC));
    }

    @Test
    public void aForecastThatIsNotJsonFailsTheFetchOnce() throws Exception {
        openMenu();
        VHService service = VHService.getInstance();
        // Every navigation item with the weather feature is retargeted at the URL the definition
        // gives for the English bundle, which HotelService serves as text/plain.
        for (VHGenericNavigableItem item : service.hotelDefinition.navigableItems) {
            if (item.feature == VHNavigationItemFeature.VHNavigationItemFeatureWeather) {
                // The language bundle: plain text, not JSON.
                item.targetUri = service.hotelDefinition.urlForLanguageWithCode("en").toString();
            }
        }
        // A thread-safe list, since the blocks may be called from a thread other than the one that
        // checks calls.
        List<String> calls = new CopyOnWriteArrayList<String>();
        service.fetchWeather(new Block() {
            public void successBlock(Object data) {
                calls.add("success");
            }

            public void failureBlock(Object data) {
                calls.add("failure");
            }
        });
        waitFor("the answer", () -> !calls.isEmpty());
        // The extra pause lets a second call, success or failure, show up before the list is
        // compared with exactly one failure.
        settle(500);
        assertEquals(Arrays.asList("failure"), calls);
    }
}
