/*
 * On creation, stores itself in the static mainActivity and starts TService with the game name and
 * server URL from string resources.
 */
package com.cyleno.herobots;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    public static MainActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NativeTools.getDeviceId reaches the content resolver through this field, so it is null
        // until onCreate runs.
        mainActivity = this;

        // Start the service that polls the game's server for messages
        Intent intent = new Intent(this, TService.class);
        intent.putExtra("gamename", getString(R.string.app_name));
        intent.putExtra("url", getString(R.string.server_url));
        startService(intent);
    }
}
