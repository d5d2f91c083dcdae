/*
 * Android application class. On creation it initializes settings and logging, passes the
 * application context to the communication and theme singletons, and starts background
 * authentication. It keeps the StatsManager singleton so that sendUserStats can tag the collected
 * statistics with a random id, send a copy and clear them. The server service is stopped on
 * termination and on every configuration change.
 */
package ec.gob.aduana.verificame;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;
import com.belnovik.ssavp.sclib.net.protocol.StandardCommunication;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.ui.utils.UiTheme;

import ec.gob.aduana.verificame.service.ServerServiceHelper;

import java.util.HashMap;
import java.util.UUID;

public class SmartCheckApplication extends Application {

    private final static String TAG = SmartCheckApplication.class.getSimpleName();
    private StatsManager mStatsManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Settings.init(getApplicationContext());
        LogUtils.init(false);
        LogUtils.d(TAG, "onCreate()");

        mStatsManager = StatsManager.getInstance();

        SecureCommunication.getInstance().setApplicationContext(SmartCheckApplication.this);
        StandardCommunication.getInstance().setApplicationContext(this);

        ServerServiceHelper.triggerBackgroundAuthentication(this);

        UiTheme.getInstance().setApplicationContext(this);

    }

    public void sendUserStats() {
        LogUtils.d(TAG, "sending statistics..");
        // An empty map sends nothing and gets no id.
        if (!mStatsManager.isEmptyMap()) {
            // A new random id is put into the map before it is copied, so each batch sent carries
            // its own id.
            mStatsManager.putStats("id", UUID.randomUUID().toString());
            LogUtils.d(TAG, "stats manager dump:\n" + mStatsManager);
            // A copy is sent so that clearMap on the next line does not empty the map given to the
            // service.
            ServerServiceHelper.sendUserStatistics(getApplicationContext(), new HashMap<>(mStatsManager.getMap()));
            mStatsManager.clearMap();
        }
    }

    public StatsManager getStatsManager() {
        return mStatsManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded by the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ServerServiceHelper.stopService(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as a rotation, stops the service; nothing here starts it
        // again.
        ServerServiceHelper.stopService(this);

    }
}
