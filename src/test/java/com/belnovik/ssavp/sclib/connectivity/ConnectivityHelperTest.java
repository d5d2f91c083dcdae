/*
 * Robolectric tests of ConnectivityHelper, driven through the shadow ConnectivityManager. The
 * first test checks the availability answers for a connected mobile network, a disconnected WiFi
 * network and no active network. The second runs switchToWifiInternet on its own thread and waits
 * until that thread blocks. It then fakes a WiFi connection and posts an INTERNET_CONNECTIVITY
 * notification, and expects the thread to finish.
 */
package com.belnovik.ssavp.sclib.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belnovik.ssavp.sclib.notifications.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * Replaces the active network with one of the given type. The subtype is 0 and the network
     * reports itself available either way, so only the state decides whether it counts as
     * connected.
     */
    private void activeNetwork(int type, boolean connected) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void answersFollowTheActiveNetwork() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(ConnectivityHelper.isInternetAvailable(context));
        assertTrue(ConnectivityHelper.is3gInternetAvailable(context));
        assertFalse(ConnectivityHelper.isWifiInternetAvailable(context));

        activeNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(ConnectivityHelper.isInternetAvailable(context));
        assertFalse(ConnectivityHelper.isWifiInternetAvailable(context));

        // With no active network at all, the helper must still answer false.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(ConnectivityHelper.isInternetAvailable(context));
    }

    @Test
    public void switchToWifiReturnsOnConnectivityNotification() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Starting with WiFi off and mobile connected gives the helper a switch to make.
        wifi.setWifiEnabled(false);
        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);

        Thread switching = new Thread(() -> ConnectivityHelper.switchToWifiInternet(context));
        switching.start();
        // WiFi switched on, the helper now waits (up to 20 s) for a connectivity notification
        for (int i = 0; i < 500 && switching.getState() != Thread.State.TIMED_WAITING; i++) {
            // Polls every 10 ms, at most 500 times (about 5 s), until the thread sits in a timed
            // wait.
            Thread.sleep(10);
        }
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Thread.State.TIMED_WAITING, switching.getState());
        // The connected WiFi network is set before the notification that ends the helper's wait is
        // posted.
        activeNetwork(ConnectivityManager.TYPE_WIFI, true);
        NotificationManager.getInstance().pushNotification(NotificationManager.Notification.INTERNET_CONNECTIVITY, null);
        // join waits at most 5 s. A thread still alive after that means the notification did not
        // end the wait.
        switching.join(5000);
        assertFalse("still waiting for WiFi", switching.isAlive());
    }
}
