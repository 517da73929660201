/*
 * Finds the foreground app before API 21 from the top running task. Polling is driven by a
 * repeating alarm that starts WatchPakageService each interval. The service's onStartCommand then
 * calls onUpdate, which reads the top task and passes its package and activity name to
 * onPackageChanged.
 */
package in.applock.fingerprint.applocker.watcher;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

/**
 * 获取最前端的包名
 */
public class NormalWatcher extends BaseWatcher {

    private final AlarmManager mAlarmManager;
    private final PendingIntent mPendingIntent;
    /**
     * Holds the current alarm interval, not a time. 0 means no alarm is set.
     */
    private long lastAlarmTime = 0;

    public NormalWatcher(Context service) {
        super(service);
        Intent intent = new Intent(mContext, WatchPakageService.class);
        mPendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        startWatch(300);
    }

    @Override
    protected void startWatch(long millis) {
        // Asking again for the interval already in use does nothing, so repeated screen-on events
        // do not reset the alarm.
        if (millis != lastAlarmTime && mAlarmManager != null && mPendingIntent != null) {
            stopWatch();
            lastAlarmTime = millis;
            // ELAPSED_REALTIME alarms do not wake the device. The first one fires right away, then
            // every millis ms.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), millis, mPendingIntent);
        }
    }

    @Override
    protected void stopWatch() {
        if (mAlarmManager != null && mPendingIntent != null) {
            // Resetting to 0 lets the next startWatch set the alarm again, even with the same
            // interval.
            lastAlarmTime = 0;
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    @Override
    protected void onUpdate() {
        String[] pnames = getPName();
        // A lock decision is made only when both the package and the activity name were found.
        if (pnames != null && pnames.length == 2) {
            onPackageChanged(pnames[0], pnames[1]);
        }
    }


    private String[] getPName() {
        String[] pNames = null;
        try {
            // Only the top task is read. Its short activity class name is later used as the lock
            // screen title.
            ActivityManager.RunningTaskInfo runningTaskInfo = mActivityManager.getRunningTasks(1).get(0);
            ComponentName componentName = runningTaskInfo.topActivity;
            String activityName = runningTaskInfo.topActivity.getShortClassName();
            String packageName = componentName.getPackageName();
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                pNames = new String[]{packageInfo.packageName, activityName};
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pNames;
    }
}
