/*
 * Runs a started service that owns one LockLayout overlay and drives it from intents whose action
 * is "show", "hide" or "reset", which the static helpers build. The layout reports back through
 * the Locker callbacks. A successful unlock either opens this app's main screen or broadcasts
 * which package was unlocked. A failed unlock sends the user to the home screen. Both then hide
 * the overlay. mLockerLayout is created lazily and shared by all paths. The hidding flag marks a
 * pending delayed unlock after a failure outside portrait, and while it is set, hide, reload,
 * rotation and reset requests are ignored. getViewParam supplies the window parameters for drawing
 * the overlay above other apps.
 */
package in.applock.fingerprint.applocker.lockui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import in.applock.fingerprint.applocker.MainActivity;

/**
 * To manage and interact with {@link LockLayout}
 */
public class LockService extends Service implements Locker
{
    /**
     * Extra key for the package to lock; onSuccess reads the same key back from the bundle to name
     * the package in the unlock broadcast.
     */
    public static final String PACKAGE_NAME = "extra.package_to_lock";
    static final String ACTIVITY_NAME = "extra.app_activity_to_lock";

    /**
     * Sends a "show" request; the intent's extras become the bundle that onStartCommand hands to
     * LockLayout.add, so the package extra is always present from this path.
     */
    public static void startLock(Context mContext, String extraPackage, String extraActivity)
    {
        Intent intent = new Intent(mContext, LockService.class);
        // Limiting the intent to this app's own package keeps the request inside the app.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(PACKAGE_NAME, extraPackage);
        // The activity key is left out entirely when there is no activity name, rather than stored
        // as null.
        if(extraActivity!=null)
        {
            intent.putExtra(ACTIVITY_NAME, extraActivity);
        }
        intent.setAction("show");
        mContext.startService(intent);
    }

    public static void stopLock(Context mContext)
    {
        Intent intent = new Intent(mContext, LockService.class);
        intent.setPackage(mContext.getPackageName());
        intent.setAction("hide");
        mContext.startService(intent);
    }

    /**
     * A "reset" request discards any current overlay and adds a fresh one with a null bundle.
     */
    public static void reloadLock(Context mContext)
    {
        Intent intent = new Intent(mContext, LockService.class);
        intent.setPackage(mContext.getPackageName());
        intent.setAction("reset");
        mContext.startService(intent);
    }

    /**
     * Stopping the service runs onDestroy, which removes the overlay window.
     */
    public static void stopLockService(Context mContext)
    {
        Intent intent = new Intent(mContext, LockService.class);
        intent.setPackage(mContext.getPackageName());
        mContext.stopService(intent);
    }

    /**
     * Null until the first show, hide or reset request, and null again after onDestroy.
     */
    private LockLayout mLockerLayout;

    public static int flagWithKeyboard = Build.VERSION.SDK_INT >= 19 ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : android.R.attr.transitionName;
    /**
     * Window flags used by getViewParam; FLAG_NOT_FOCUSABLE keeps the overlay from taking key
     * focus, and NO_LIMITS with LAYOUT_IN_SCREEN lets it extend over the whole display.
     */
    static int flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY restarts can deliver a null intent, which is ignored here.
        if (intent != null && intent.getAction() != null)
        {
            if (intent.getAction().equals("hide"))
            {
                // A layout is created on hide too, so unlock always has a target.
                if (mLockerLayout == null)
                {
                    mLockerLayout = new LockLayout(this);
                }
                // While a delayed unlock from onFailed is pending, hide is skipped;
                // mFailedRunnable performs the unlock instead.
                if (!hidding)
                    mLockerLayout.unlock();
            }
            // "hide" also reaches this chain but matches neither branch.
            if (intent.getAction().equals("reset"))
            {
                if (mLockerLayout != null)
                {
                    // The old overlay is removed first so two windows are never attached at once.
                    mLockerLayout.remove();
                    mLockerLayout = null;
                }
                mLockerLayout = new LockLayout(this);
                mLockerLayout.add(null);
            }
            else if (intent.getAction().equals("show"))
            {
                if (mLockerLayout == null)
                {
                    mLockerLayout = new LockLayout(this);
                }
                Bundle extra = intent.getExtras();
                // A show intent with no extras only creates the layout without adding it.
                if (extra != null)
                    mLockerLayout.add(extra);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The overlay window is removed here so it does not outlive the service.
        if (mLockerLayout != null)
        {
            mLockerLayout.remove();
            mLockerLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Get {@link WindowManager} layout params for type
     * {@link WindowManager.LayoutParams#TYPE_SYSTEM_ALERT}
     *
     * @param mContext
     *            used to retrieve package name
     * @param screenOrientation
     *            specific screen orientation
     * @return WindowManger.LayoutParams
     */
    @SuppressLint("InlinedApi")
    public static WindowManager.LayoutParams getViewParam(Context mContext, int screenOrientation)
    {
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // The overlay covers the whole screen.
        param.height = WindowManager.LayoutParams.MATCH_PARENT;
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.flags = flags;
        param.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        param.format = PixelFormat.TRANSLUCENT;
        param.screenOrientation = screenOrientation;
        param.packageName = mContext.getPackageName();
        // TYPE_SYSTEM_ALERT puts the window above other apps, which needs the system alert window
        // permission; the translucent format lets transparent parts of the layout show through.
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        return param;
    }

    @Override
    public void onSuccess(Bundle args)
    {
        // A null bundle opens MainActivity in a new task, which a service context needs in order
        // to start an activity.
        if (args == null)
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            // The broadcast is limited to this app and carries the unlocked package name under the
            // "extra" key.
            Intent intent = new Intent().setAction("applock.watcher.APP_UNLOCKED")
            .putExtra("extra", args.getString(PACKAGE_NAME)).setPackage(getPackageName());

            sendBroadcast(intent);
        }
        // The overlay is hidden after either branch.
        if (mLockerLayout != null)
            mLockerLayout.unlock();

    }

    @Override
    public void onFailed()
    {
        // On failure the user is sent to the home screen.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (mLockerLayout != null)
        {
            // Outside portrait the unlock waits 2000 ms and hidding blocks other requests until
            // then; removing the runnable first makes repeated failures restart the delay instead
            // of queuing several unlocks.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                hidding = true;
                mLockerLayout.removeCallbacks(mFailedRunnable);
                mLockerLayout.postDelayed(mFailedRunnable, 2000);
            }
            else
                mLockerLayout.unlock();
        }
    }

    /**
     * True only from scheduling mFailedRunnable until it runs.
     */
    private boolean hidding = false;

    /**
     * Posted on the layout view, so it runs on that view's thread after the delay.
     */
    private Runnable mFailedRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            if (mLockerLayout != null)
                mLockerLayout.unlock();
            // Cleared after the unlock, which lets hide, reload, rotation and reset requests act
            // again.
            hidding = false;
        }
    };

    @Override
    public void onReload(Bundle args, int mode, int orientation, int failedAttempts)
    {
        // Only the orientation and the failed-attempt count are passed on to the layout.
        if (mLockerLayout != null && !hidding)
            mLockerLayout.reloadAll(orientation, failedAttempts);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rotations reach the overlay only when no delayed unlock is pending.
        if (mLockerLayout != null && !hidding)
            mLockerLayout.handleOrientationChange(newConfig);
    }

    @Override
    public Context getContext()
    {
        // The service itself is the Context the layout works with.
        return this;
    }

    @Override
    public void resetMode()
    {
        if (mLockerLayout != null && !hidding)
            mLockerLayout.resetToNormal();
    }
}
