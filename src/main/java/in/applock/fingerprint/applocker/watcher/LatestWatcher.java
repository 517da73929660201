/*
 * Finds the foreground app on API 21 and later from usage events, checking about every 300 ms.
 * Each poll passes the result to onPackageChanged and posts the next poll, so the loop keeps
 * itself going only while a UsageStatsManager is available. An AppOps mode watcher notices when
 * usage access is granted and restarts the loop without needing a new service start.
 */
package in.applock.fingerprint.applocker.watcher;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

/**
 * 获取最前端的包名
 */
@TargetApi(21)
public class LatestWatcher extends BaseWatcher {

    /**
     * Reacts only to usage-stats mode changes for this app. It checks the permission again, gets
     * the usage manager once access is granted, and calls onUpdate to start polling.
     */
    private final AppOpsManager.OnOpChangedListener mCallback = new AppOpsManager.OnOpChangedListener() {

        @Override
        public void onOpChanged(String op, String packageName) {
            if (packageName != null) {
                if (op == null || (!op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS))) {
                    return;
                }
                if (!packageName.equals(mContext.getPackageName())) {
                    return;
                }
                usageAccessPermitted = isPermitUsageAccess();
                if (usageAccessPermitted) {
                    usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                }
                onUpdate();
            }
        }
    };
    /**
     * Each poll is delivered as message 4 on this handler.
     */
    private final UpdateHandler mUpdateHandler = new UpdateHandler(this);
    private final AppOpsManager appOpsManager;
    private UsageStatsManager usm;
    private boolean usageAccessPermitted = false;

    public LatestWatcher(Context service) {
        super(service);
        appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        usageAccessPermitted = isPermitUsageAccess();
        if (usageAccessPermitted) {
            usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(), mCallback);
    }

    @Override
    protected void onUpdate() {
        // With no usage manager, nothing is polled and no next poll is posted, so the loop stops
        // until the mode callback or a service start calls this again.
        if (usm != null) {
            onPackageChanged(getCurrentPackage());
            startWatch(300);
        }
    }

    @Override
    protected void startWatch(long millis) {
        // Any queued poll is removed first, so only one poll is ever pending.
        mUpdateHandler.removeMessages(4);
        mUpdateHandler.sendEmptyMessageDelayed(4, millis);
    }

    @Override
    protected void stopWatch() {
        mUpdateHandler.removeMessages(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appOpsManager != null && mCallback != null) {
            appOpsManager.stopWatchingMode(mCallback);
        }
    }

    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the query window, or null when
     * there is none; onPackageChanged ignores null. For example, at time T the window is T−10000
     * to T+2500 ms. If that query throws, it is retried with the window ending at T.
     */
    private String getCurrentPackage() {
        String currentApp = null;
        try {
            long time = System.currentTimeMillis();
            UsageEvents usageEvents;
            try {
                usageEvents = usm.queryEvents(time - 1000 * 10, time + 250 * 10);
            } catch (Exception e) {
                e.printStackTrace();
                usageEvents = usm.queryEvents(time - 1000 * 10, time);
            }
            if (usageEvents != null) {
                UsageEvents.Event event = new UsageEvents.Event();
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        currentApp = event.getPackageName();
                    }
                }
                return currentApp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentApp;
    }

    @TargetApi(21)
    public boolean isPermitUsageAccess() {
        boolean isEnable = false;
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(), 0);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            isEnable = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isEnable;
    }

    /**
     * A static nested class that holds the watcher explicitly and turns message 4 into a call to
     * onUpdate.
     */
    private static class UpdateHandler extends Handler {
        BaseWatcher baseWatcher;

        UpdateHandler(BaseWatcher baseWatcher) {
            this.baseWatcher = baseWatcher;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                baseWatcher.onUpdate();
            }
        }
    }
}
