package com.mitavex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.hotelservice.HotelService;

/**
 * Runs the app against the hotel web service replacement (stubs/server), started in-process on a
 * free port. Each test begins behind the copy-protection check, as VHMainActivity would after a
 * passed check: fonts, the service's token, and the site list URL pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static HotelService server;

    @Before
    public void startBehindTheCheck() throws Exception {
        // The app's uncaught-exception handler ends the process (System.exit): put back the one it replaced.
        Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(VHApplication.getInstance(), "defaultUEH"));
        if (server == null) {
            server = HotelService.start(0);
        }
        // Frames come at a screen's pace as the clock moves, so a running animation (the news
        // ticker cycles for ever) does not run its whole course at one instant.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        for (Class<?> singleton : new Class<?>[] {VHService.class, VHSubscriptionService.class,
                com.mitavex.vhservice.VHLanguageService.class, com.mitavex.vhservice.VHCurrencyService.class,
                com.mitavex.cartservice.VHCartService.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // fetchUser's flag is static: a fetch whose answer an earlier test never waited for would
        // otherwise refuse every later fetch of the user (the Welcome screen's, for one).
        ReflectionHelpers.setStaticField(VHService.class, "userFetching", false);
        // The networks carry type names, as on a real device.
        ConnectivityManager connectivity = (ConnectivityManager) VHApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        LocalConfiguration.setSourceSelectionURL(server.baseUrl() + "sites.json");
        VHFontManager.createTypeFaces(VHApplication.getContext());
        VHService.getInstance().setupServiceWithMainActivity(null);
    }

    @After
    public void stopPolling() {
        VHSubscriptionService.getInstance().stopService();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Lets the app's network threads and the main looper run, the looper's clock moving with real
     * time, until the condition holds (20 s at most).
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Lets background work and the main looper run for the given time. */
    protected static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, of the given class; fails if it started another. */
    protected static Intent nextStarted(Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Selects the first site of the list and returns once the Welcome screen has been asked for. */
    protected static Intent selectSite() throws Exception {
        SourceSelection selection = start(SourceSelection.class, null);
        final ViewGroup list = (ViewGroup) selection.findViewById(com.mitavex.vhactivity.R.id.list_hotels);
        waitFor("site tiles", () -> list.getChildCount() > 0);
        View tile = list.getChildAt(0);
        assertTrue(tile.performClick());
        return nextStarted(com.mitavex.vhactivity.WelcomeActivity.class);
    }
}
