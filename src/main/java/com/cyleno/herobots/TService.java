/*
 * Runs an Android service that, once started with "gamename" and "url" extras, polls a server
 * every 30 seconds from a background thread and turns each line of the reply into a status-bar
 * notification. onStart stores the extras, restarts the polling thread and creates a Handler; the
 * poller requests the URL with the device id appended, and showNotification posts one Message per
 * line to that Handler, which builds the notification. Until MainActivity.mainActivity exists no
 * device id can be read, so polls are skipped.
 */
package com.cyleno.herobots;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TService extends Service {
	
    private static final String TAG = "TService";
    /**
     * Overwritten with the "url" extra on each onStart; the device id is appended to form each
     * request.
     */
    public static String URL = "http://";
    public String gameName;
    /**
     * Static, so once read it is kept across polls and service instances.
     */
    public static String deviceId = null;

    @Override
    public IBinder onBind(final Intent intent) {
        Log.i(TAG, "============> TService.onBind");
        // Returning null means clients cannot bind; the service works only through start calls.
        return null;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Log.i(TAG, "============> TService.onUnbind");
        return false;
    }

    @Override
    public void onRebind(final Intent intent) {
        Log.i(TAG, "============> TService.onRebind");
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "============> TService.onDestroy");
        // Interrupting ends the poller: its sleep throws InterruptedException and run returns; an
        // interrupt during a request leaves the flag set, so the next sleep throws at once.
        if (poller != null) poller.interrupt();
    }

    private Handler handler = null;
    private Thread poller = null;
    NotificationManager mNotifyManager;

    @Override
    public void onStart(Intent intent, int startId) {

        if (intent != null) {
            gameName = intent.getExtras().getString("gamename");
            mNotifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            URL = intent.getExtras().getString("url");

            Log.d(TAG, "============> TService.onStart");

            // Poll the server every 30 seconds, in one thread that stops when the service restarts or is destroyed
            if (poller != null) poller.interrupt();
            poller = new Thread() {
                public void run() {
                    while (true) {
                        sendHeartbeatPackage();

                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            poller.start();

            // Built with the Looper of the thread calling onStart, so notifications are built
            // there rather than on the poller thread.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(TService.this);
                    Intent resultIntent = new Intent(TService.this, MainActivity.class);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(TService.this, 100, resultIntent, 0);

                    mBuilder.setSmallIcon(R.drawable.app_icon)
                            .setContentTitle(gameName)
                            .setContentText(msg.getData().getString("text")).setContentIntent(resultPendingIntent);

                    Notification notification = mBuilder.build();
                    // Assigning rather than or-ing leaves only auto-cancel, so the notification is
                    // removed when tapped.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    mNotifyManager.notify(msg.getData().getInt("id"), notification);

                return false;
                }
            });
        }
    }

    public void showNotification(String text, int n) {

        int id = (int)(System.currentTimeMillis() / 1000) + n * 1000;
        Log.d(TAG, "show notification " + id);

        Message m = new Message();
        Bundle data = new Bundle();
        data.putString("text", text);
        data.putInt("id", id);
        m.setData(data);

        handler.sendMessage(m);
    }

    // Each non-empty line of the server response is shown as a notification
    private void sendHeartbeatPackage() {

        if (deviceId == null)
        {
            if (MainActivity.mainActivity != null) {
                deviceId = NativeTools.getDeviceId();
            }
            else {
                // This poll sends nothing; the next one tries again.
                return;
            }
        }

        HttpGet httpGet = new HttpGet(URL + deviceId);
        HttpResponse httpResponse = null;
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            // On any failure httpResponse stays null, so only the shutdown below runs.
            httpResponse = client.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (httpResponse != null) {
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == 200) {

                try {
                    HttpEntity entity = httpResponse.getEntity();
                    InputStream is = entity.getContent();
                    String sret = inputStreamToString(is, "utf8");
                    // e.g. body "a\r\n\r\nb" is read as "a\n\nb\n", splits to "a", "", "b", and
                    // shows "a" with n=0 and "b" with n=1.
                    if (sret.length() > 0) {
                        String values[] = sret.split("\n");

                        int n = 0;
                        for (String v : values) {
                            if (v != null && v.length() > 0) {
                                showNotification(v, n++);
                            }
                        }
                        Log.d(TAG, sret);
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("@qi", "responseCode " + responseCode);
            }
        }
        // A new client is made per poll, so its connections are shut down each time, even after a
        // failed request.
        client.getConnectionManager().shutdown();
    }

    private String inputStreamToString(InputStream is, String encoding) {

        StringBuilder sb = new StringBuilder();
        BufferedReader rd;
        try {
            rd = new BufferedReader(new InputStreamReader(is, encoding));

            String line;
            while ((line = rd.readLine()) != null) {
                // readLine strips \n, \r or \r\n, so lines are rejoined with \n alone; the
                // trailing \n adds no empty element because split drops trailing empty strings.
                sb.append(line + "\n");
            }
            rd.close();
        } catch (IOException e) {
            // On a read error the text read so far is returned.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
