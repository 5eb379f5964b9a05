/*
 * Covers the application's crash handling and the test screen. One test reruns onCreate over a
 * known default handler; it checks that the app's handler is installed and the known one is kept
 * in defaultUEH. Another checks that crash registration leaves the handler alone for the service's
 * empty identifier. It must also install the crash library's ExceptionHandler for a 32-character
 * identifier. The last test only checks that the test screen inflates its grid.
 */
package com.mitavex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhtest.VHTestActivity;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 25: the application's uncaught-exception handler and HockeyApp crash registration; job 26:
 * the test screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationServicesTest {

    /**
     * A distinct do-nothing handler, so assertSame can tell it apart from any handler set earlier.
     */
    private static final Thread.UncaughtExceptionHandler PREVIOUS = (thread, e) -> { };

    /** The app's handler ends the process (System.exit): put back the one it replaced. */
    @After
    public void previousHandlerBack() {
        Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(VHApplication.getInstance(), "defaultUEH"));
    }

    @Test
    public void theApplicationInstallsItsHandlerKeepingThePreviousOne() {
        Thread.setDefaultUncaughtExceptionHandler(PREVIOUS);
        // onCreate runs a second time here, just after PREVIOUS was made the default. defaultUEH
        // must therefore hold PREVIOUS rather than a handler from the first startup.
        VHApplication.getInstance().onCreate();
        assertSame(ReflectionHelpers.getField(VHApplication.getInstance(), "_unCaughtExceptionHandler"), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(PREVIOUS, ReflectionHelpers.getField(VHApplication.getInstance(), "defaultUEH"));
    }

    @Test
    public void hockeyAppRegistersForCrashesOnlyWithAnIdentifier() throws Exception {
        VHTestActivity activity = Robolectric.buildActivity(VHTestActivity.class).setup().get();
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This build's identifier is empty: both skip.
        VHApplication.checkForCrashes(activity, VHService.getInstance().hockeyAppIdentifier);
        VHApplication.checkForUpdates(activity, VHService.getInstance().hockeyAppIdentifier);
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());

        VHApplication.checkForCrashes(activity, "0123456789abcdef0123456789abcdef");
        // Registration may finish on another thread or in a posted task. The loop polls up to 100
        // times at 50 ms intervals, idling the main looper each round.
        for (int i = 0; i < 100 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
    }

    @Test
    public void theTestScreenOpensWithItsLayout() {
        VHTestActivity activity = Robolectric.buildActivity(VHTestActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.grid_options));
    }
}
