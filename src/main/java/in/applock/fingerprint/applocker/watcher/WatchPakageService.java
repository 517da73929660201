/*
 * Hosts the watcher. It picks the usage-events watcher on Lollipop and later, and the running-task
 * watcher before that. Each start command runs one foreground check, and START_STICKY asks the
 * system to restart the service after it is killed. Destroying the service tears down the
 * watcher's receiver and listeners.
 */
package in.applock.fingerprint.applocker.watcher;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class WatchPakageService extends Service {

    private BaseWatcher mWatcher;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWatcher = new LatestWatcher(this);
        } else {
            mWatcher = new NormalWatcher(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The watcher is normally created in onCreate. This guard rebuilds it if it is missing.
        if (mWatcher == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWatcher = new LatestWatcher(this);
            } else {
                mWatcher = new NormalWatcher(this);
            }
        }
        if (mWatcher != null) {
            // For the alarm-driven watcher this is the polling tick, and for the usage-events
            // watcher it also restarts its poll loop.
            mWatcher.onUpdate();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mWatcher != null) {
            mWatcher.onDestroy();
        }
        super.onDestroy();
    }
}
