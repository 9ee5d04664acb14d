/*
 * Checks that launching MainActivity stores it in the static field and starts TService with the
 * game name and server URL as extras.
 */
package com.cyleno.herobots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersTheActivityAndStartsTServiceWithGameNameAndServerUrl() {
        // setup drives the activity through onCreate, which is where the field is set and the
        // service started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, MainActivity.mainActivity);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the intent passed to startService instead of running the service, so
        // the test inspects it here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TService.class.getName(), started.getComponent().getClassName());
        // These values are what the test expects the app_name and server_url string resources to
        // hold.
        assertEquals("Herobots", started.getStringExtra("gamename"));
        assertEquals("http://localhost:8080/", started.getStringExtra("url"));
    }
}
