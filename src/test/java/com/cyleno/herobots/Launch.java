/*
 * Runs the app in Robolectric for a set time, then prints each notification it posted. It sets the
 * device ID, launches MainActivity, starts TService by hand, and drains the main looper until the
 * deadline so work posted there runs.
 */
package com.cyleno.herobots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app on Robolectric as the phone: mvn -q test -Dtest=Launch -Ddevice=ID -Dseconds=N.
 * Not part of the test run (its name doesn't end in Test); see the README's Run section.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The -Ddevice property becomes the ANDROID_ID that NativeTools returns, so the server
        // sees requests for that device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("device"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records startService calls, so the recorded intent is used to create
        // and start the service here.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TService.class, started).create().startCommand(0, 1);

        // -Dseconds defaults to 35; with -Dseconds=10 the loop runs for 10000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 35);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The last field names the activity class that tapping the notification would open.
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
