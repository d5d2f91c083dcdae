package com.belnovik.ssavp.sclib.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.notifications.NotificationManager;

public class ConnectivityHelper {
	private static final String TAG = ConnectivityHelper.class.getSimpleName();

	public static boolean isInternetAvailable(Context context) {
		// With the fake-server setting on, this always reports a connection without asking the
		// system, so callers proceed as if online.
		if (Settings.isFakeServer()) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null) {
				return netInfo.isConnected();
			}
		}
		return false;
	}

    /**
     * Checks whether there is an active 3G internet connection available.
     */
	public static boolean is3gInternetAvailable(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// True only when the active network is connected and is mobile; a connected WiFi
			// network makes this false.
			if (netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				result = true;
			}
		}
		return result;
	}

    /**
     * Checks whether there is an active WiFi internet connection available.
     */
	public static boolean isWifiInternetAvailable(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				result = true;
			}
		}
		return result;
	}

    /**
     * Tries to switch to a WiFi internet connection, which will be attempted
     * to be established via Android's internal API. The operation is blocking
     * and a timeout of 20 seconds is set for switching to be established.
     */
	public static void switchToWifiInternet(Context context) {
		LogUtils.d(TAG, "switchToWifiInternet()");
		if (isWifiInternetAvailable(context)) {
			LogUtils.d(TAG, "switchToWifiInternet() - WiFi already available");
			return;
		}

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Acts only when the WiFi radio is off; if it is on but not connected, the method returns
		// at once without waiting.
		if (!wifi.isWifiEnabled()) {
			final Object lock = new Object();
			NotificationManager.Listener listener = (notification, data) -> {
                if (notification == NotificationManager.Notification.INTERNET_CONNECTIVITY && isWifiInternetAvailable(context)) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            };
			// The listener is registered before WiFi is switched on, so a connectivity
			// notification that arrives straight after the switch is not missed.
			NotificationManager.getInstance().register(listener);

			// switching to wifi
			synchronized (lock) {
				LogUtils.d(TAG, "switchToWifiInternet() - calling wifi.setWifiEnabled(true)");
				if (wifi.setWifiEnabled(true)) {
					if (!isWifiInternetAvailable(context)) {
						LogUtils.d(TAG, "switchToWifiInternet() - waiting for WiFi to be available");
						try {
							// Waits at most 20000 ms (20 s). The method returns the same way
							// whether or not WiFi came up, so callers must check again with
							// isWifiInternetAvailable.
							lock.wait(20000);
						} catch (InterruptedException e) {
							// The interrupt is kept for the caller to see.
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			NotificationManager.getInstance().unregister(listener);
		}
		LogUtils.d(TAG, "switchToWifiInternet() - end");
	}

    /**
     * Tries to switch to a 3G internet connection, which will be attempted
     * to be established via Android's internal API. The operation is blocking
     * and a timeout of 20 seconds is set for switching to be established.
     */
	public static void switchTo3gInternet(Context context) {
		LogUtils.d(TAG, "switchTo3gInternet()");
		if (is3gInternetAvailable(context)) {
			LogUtils.d(TAG, "switchTo3gInternet() - 3G already available");
			return;
		}

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Mobile data is reached only by turning WiFi off, and only when WiFi is currently
		// enabled.
		if (wifi.isWifiEnabled()) {
			final Object lock = new Object();
			NotificationManager.Listener listener = (notification, data) -> {
				if (notification == NotificationManager.Notification.INTERNET_CONNECTIVITY &&
						is3gInternetAvailable(context)) {
					synchronized (lock) {
						lock.notify();
					}
				}
			};
			NotificationManager.getInstance().register(listener);

			// switching from wifi
			synchronized (lock) {
				LogUtils.d(TAG, "switchTo3gInternet() - calling wifi.setWifiEnabled(false)");
				if (wifi.setWifiEnabled(false)) {
					// The same check-then-wait under the lock as in switchToWifiInternet; after at
					// most 20 s it returns whether or not mobile data is up.
					if (!is3gInternetAvailable(context)) {
						LogUtils.d(TAG, "switchTo3gInternet() - waiting for 3G to be available");
						try {
							lock.wait(20000);
						} catch (InterruptedException e) {
							// The interrupt is kept for the caller to see.
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			NotificationManager.getInstance().unregister(listener);
		}
		LogUtils.d(TAG, "switchTo3gInternet() - end");
	}
}
