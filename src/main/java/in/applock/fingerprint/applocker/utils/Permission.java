/*
 * Checks whether this app holds usage-stats access, and while watching, reports each change of
 * that access for this package to the callback with a freshly checked result. startWatching
 * registers the listener and then opens the system usage access screen. stopWatching unregisters
 * the listener, which refers to the activity.
 */
package in.applock.fingerprint.applocker.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * Usage access: checks it, opens its settings screen and reports when it changes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Permission {

    private final Activity mActivity;
    private final IPermissionCallback mCallback;
    private final AppOpsManager mAppOpsManager;

    private final AppOpsManager.OnOpChangedListener mListener = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            // Other ops and other packages are ignored; the callback gets the mode checked again,
            // not the op name.
            if (AppOpsManager.OPSTR_GET_USAGE_STATS.equals(op) && mActivity.getPackageName().equals(packageName)) {
                mCallback.onPermissionChange(isPermissionPermitted(mActivity));
            }
        }
    };

    public Permission(Activity activity, IPermissionCallback callback) {
        mActivity = activity;
        mCallback = callback;
        mAppOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
    }

    public static boolean isPermissionPermitted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; any other mode, including the default mode, reads
        // as not granted.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public void startWatching() {
        // Registered before the settings screen opens, so a change the user makes there is
        // reported.
        mAppOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mActivity.getPackageName(), mListener);
        mActivity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public void stopWatching() {
        mAppOpsManager.stopWatchingMode(mListener);
    }
}
