/*
 * Decides whether to show the lock screen for the package that is now in the foreground.
 * Subclasses find that package and pass it to onPackageChanged. The state used for that choice
 * lives here and is kept current by a receiver. The receiver handles the app's own broadcasts
 * (locked-app list, on/off switch, relock delay, unlock) and the screen on/off events. A timed
 * "temporarily allowed" map lets an app that was just unlocked stay open until its relock delay
 * runs out. Screen-off stops polling through stopWatch, and screen-on restarts it through
 * startWatch.
 */
package in.applock.fingerprint.applocker.watcher;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import in.applock.fingerprint.applocker.lockui.LockService;
import in.applock.fingerprint.applocker.utils.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 包名监听
 */
public abstract class BaseWatcher {
    public static final String ACTION_APPLIST_UPDATED = "applock.watcher.APPLIST_UPDATED";
    public static final String ACTION_APPLOCK_STATE_CHANGED = "applock.watcher.APPLOCK_STATE_CHANGED";
    public static final String ACTION_APPLOCK_RELOCK_CHANGED = "applock.watcher.APPLOCK_RELOCK_CHANGED";
    public static final String ACTION_APP_UNLOCKED = "applock.watcher.APP_UNLOCKED";
    public static final String EXTRA = "extra";
    protected final Context mContext;
    protected final PackageManager mPackageManager;
    protected final ActivityManager mActivityManager;
    private final String MYPACKAGE;
    /**
     * Maps each temporarily allowed package to the runnable that removes it again. With relock -1
     * the runnable is stored but never posted, so the entry stays until screen-off or a
     * relock-time change clears the map.
     */
    private final HashMap<String, Runnable> mTempAllowedApps = new HashMap<>();
    /**
     * A no-argument Handler binds to the looper of the thread that builds the watcher, so the
     * relock timers run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final List<String> apps = new ArrayList<>();
    private final BroadcastReceiver mReceiver;
    private AppSettings prefUtils;
    /**
     * Master switch. When false, onPackageChanged never starts a lock, whatever the list holds.
     */
    private boolean mBlockApp = true;
    /**
     * Relock delay in seconds, used as follows: 0 relocks as soon as the user leaves the app, a
     * positive value keeps the app open for that many seconds, and -1 keeps it open until the
     * screen turns off.
     */
    private int mRelockTime = 0;
    /**
     * The package whose lock screen was last started. It is kept so that repeated polls of the
     * same foreground app do not start the lock again.
     */
    private volatile String mLockedPackage = null;
    /**
     * The package currently let through, either because it was unlocked or because it is not
     * locked. Polls of it return early.
     */
    private volatile String mAllowedPackage = null;

    public BaseWatcher(Context service) {
        mContext = service;
        prefUtils = new AppSettings(service);
        MYPACKAGE = service.getPackageName();
        mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The initial state is read from stored settings, and the broadcasts below replace it
        // later.
        mBlockApp = prefUtils.isEnable();
        mRelockTime = AppSettings.toRelockTime(prefUtils.getRelock());
        apps.clear();
        apps.addAll(prefUtils.getAppsList());


        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_APPLIST_UPDATED);
        filter.addAction(ACTION_APPLOCK_STATE_CHANGED);
        filter.addAction(ACTION_APPLOCK_RELOCK_CHANGED);
        filter.addAction(ACTION_APP_UNLOCKED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // A list update replaces the whole locked-app list instead of merging into it.
                    if (action.equals(ACTION_APPLIST_UPDATED) && intent.hasExtra(EXTRA)) {
                        apps.clear();
                        apps.addAll(intent.getStringArrayListExtra(EXTRA));
                    } else {
                        // The remaining actions are tested one after another, not as a single
                        // if/else chain.
                        if (action.equals(ACTION_APPLOCK_STATE_CHANGED) && intent.hasExtra(EXTRA)) {
                            mBlockApp = intent.getBooleanExtra(EXTRA, true);
                        }
                        if (action.equals(ACTION_APPLOCK_RELOCK_CHANGED) && intent.hasExtra(EXTRA)) {
                            // A new relock time cancels every pending timer and drops every
                            // temporary allowance, so no earlier grant outlives the new rule.
                            mRelockTime = intent.getIntExtra(EXTRA, 0);
                            for (Runnable pending : mTempAllowedApps.values()) {
                                mHandler.removeCallbacks(pending);
                            }
                            mTempAllowedApps.clear();
                        }
                        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            // Allowances made under relock 0 or -1 end at screen-off. Positive
                            // delays keep their timers running while the screen is off.
                            if (mRelockTime <= 0) {
                                mTempAllowedApps.clear();
                            }
                            // Both markers are cleared, so the first poll after the screen turns
                            // on decides the lock again from scratch.
                            mAllowedPackage = null;
                            mLockedPackage = null;
                            stopWatch();
                            context.sendBroadcast(new Intent("applock.kill_main_process").setPackage(MYPACKAGE));
                        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                            mAllowedPackage = null;
                            mLockedPackage = null;
                            // Polling restarts after a 300 ms delay when the screen turns on or
                            // the user unlocks the device.
                            startWatch(300);
                        } else if (action.equals(ACTION_APP_UNLOCKED) && intent.hasExtra(EXTRA)) {
                            mAllowedPackage = intent.getStringExtra(EXTRA);
                            // For example, with relock 30 the package is allowed, and a runnable
                            // posted 30 × 1000 = 30000 ms later removes it from the map. Any
                            // earlier timer for the same package is cancelled first, so each new
                            // unlock restarts the full delay.
                            if (mRelockTime > 0) {
                                if (mTempAllowedApps.containsKey(mAllowedPackage)) {
                                    mHandler.removeCallbacks(mTempAllowedApps.get(mAllowedPackage));
                                }
                                Runnable runnable = new RemoveFromTempRunnable(mAllowedPackage);
                                mTempAllowedApps.put(mAllowedPackage, runnable);
                                mHandler.postDelayed(runnable, mRelockTime * 1000);
                            }
                            if (mRelockTime == -1) {
                                Runnable runnable = new RemoveFromTempRunnable(mAllowedPackage);
                                mTempAllowedApps.put(mAllowedPackage, runnable);
                            }
                            // The lock for this package is over, so later polls go through the
                            // allowed-package check and no longer see it as already locking.
                            mLockedPackage = null;
                        }
                    }
                }
            }
        };
        registerNotExported(mContext, mReceiver, filter);
    }

    /**
     * Registers a receiver that only this app and the system can reach: not exported from
     * Android 13, and behind the app's own signature permission before it.
     */
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    protected abstract void onUpdate();

    protected abstract void startWatch(long millis);

    protected abstract void stopWatch();

    protected void onDestroy() {
        destroy();
    }

    public final void destroy() {
        // The receiver is registered only in the constructor, so this should run once per watcher.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    protected final void onPackageChanged(String pname) {
        // A null activity name makes the lock title fall back to the app label.
        onPackageChanged(pname, null);
    }

    protected final void onPackageChanged(String pName, String topActivityName) {
        // The checks run in order, and the first match returns: the currently allowed package,
        // then a package still inside its relock window, then a package whose lock screen is
        // already showing, then this app itself (its lock UI). For example, with relock 0 and "x"
        // locked: x comes to the front and the lock starts. The unlock broadcast sets the allowed
        // package to x. Switching to "y" makes y the allowed package. Returning to x locks it
        // again, because relock 0 never stores a temporary allowance.
        if (mContext == null || pName == null) {
            return;
        }
        if (mAllowedPackage != null && pName.equals(mAllowedPackage)) {
            return;
        }
        if (mRelockTime != 0) {
            if (mTempAllowedApps.containsKey(pName)) {
                // A package in its relock window becomes the allowed package, so the next poll
                // passes it at the first check.
                mAllowedPackage = pName;
                return;
            }
        }
        // 已经在锁屏该包名 直接返回
        if (mLockedPackage != null && mLockedPackage.equals(pName)) {
            return;
        }
        if (pName.equals(MYPACKAGE)) {
            return;
        }
        // Any other package ends the previous allowance before the lock decision is made.
        mAllowedPackage = null;
        if (mBlockApp && apps.contains(pName)) {
            // The lock screen title is the activity name when one is given, and otherwise the app
            // label.
            LockService.startLock(mContext, pName,topActivityName == null ? getAppLabel(pName) : topActivityName );
            mLockedPackage = pName;
        } else {
            // 关闭lock activity
            LockService.stopLock(mContext);
            mLockedPackage = null;
            // A package that is not locked is recorded as allowed, so later polls of it return at
            // the first check.
            mAllowedPackage = pName;
        }
    }

    /**
     * Returns null when the package cannot be looked up or its label cannot be loaded.
     */
    private String getAppLabel(String pName) {
        String name = null;
        try {
            ApplicationInfo applicationInfo = mPackageManager.getPackageInfo(pName, 0).applicationInfo;
            name = applicationInfo.loadLabel(mPackageManager).toString();
        } catch (Exception e) {

        }
        return name;
    }

    /**
     * True only when the activity name contains none of the five listed screen names.
     */
    boolean isLocalActivity(String topActivityName) {
        return (!topActivityName.contains("CreateLockActivity") && !topActivityName.contains("FingerPrintActivity") && !topActivityName.contains("LauncherActivity") && !topActivityName.contains("FirstActivity") && !topActivityName.contains("CropImageActivity"));
    }

    /**
     * Ends a temporary allowance by removing the package from the map. It runs when the relock
     * delay expires.
     */
    private class RemoveFromTempRunnable implements Runnable {
        private String mPackageName;

        public RemoveFromTempRunnable(String pname) {
            this.mPackageName = pname;
        }

        @Override
        public void run() {
            mTempAllowedApps.remove(this.mPackageName);
        }
    }
}
