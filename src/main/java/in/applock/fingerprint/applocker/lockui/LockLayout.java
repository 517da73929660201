package in.applock.fingerprint.applocker.lockui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.applock.fingerprint.applocker.R;
import in.applock.fingerprint.applocker.bia.BreakInAlertHelper;
import in.applock.fingerprint.applocker.bia.SnooperModel;
import in.applock.fingerprint.applocker.utils.AppHelper;
import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.FPLockHelper;
import in.applock.fingerprint.applocker.views.PasswordLockLayout;
import in.applock.fingerprint.applocker.views.PatternLockLayout;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView;

import java.io.File;
import java.util.List;

/**
 * The lock overlay LockService puts over a locked app: the app's icon and name, the passcode pad
 * or pattern of the stored lock mode, and the fingerprint prompt when it is enabled. The result
 * goes back through the {@link Locker} callbacks with the bundle the lock was shown for.
 */
public class LockLayout extends FrameLayout {

    private final Locker mLocker;
    private final WindowManager mWindowManager;
    private final AppSettings prefUtils;
    private final BreakInAlertHelper mBreakInHelper;
    private final ImageView mAppIcon;
    private final TextView mAppName;
    private final FrameLayout mFrameFinger;
    private final FrameLayout mFrameLock;
    private FPLockHelper mFPLockHelper;
    /** The start extras (package and activity to lock), null for this app's own lock. */
    private Bundle mBundle;
    private boolean isAdded = false;
    private int mLockModeValue;
    private int mOrientation;
    private int attempt = 0;

    public LockLayout(LockService service) {
        super(service);
        mLocker = service;
        AppSettings.init(service.getApplicationContext());
        prefUtils = AppSettings.getInstance();
        mBreakInHelper = new BreakInAlertHelper(service, prefUtils);
        mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        mOrientation = getResources().getConfiguration().orientation;

        LayoutInflater.from(service).inflate(R.layout.layout_locker, this, true);
        mAppIcon = (ImageView) findViewById(R.id.image_app);
        mAppName = (TextView) findViewById(R.id.tv_appname);
        mFrameFinger = (FrameLayout) findViewById(R.id.finger_parent);
        mFrameLock = (FrameLayout) findViewById(R.id.lock_parent);

        File wallpaper = prefUtils.getWallaper();
        if (wallpaper != null) {
            Picasso.with(service).load(wallpaper).noFade().into((ImageView) findViewById(R.id.image_wallpaper));
        }
    }

    /**
     * Shows the lock for the app named in extras (null: this app). Adds the window only when it
     * is not shown yet; a running fingerprint listener is kept.
     */
    public void add(Bundle extras) {
        mBundle = extras;
        attempt = 0;
        if (extras == null) {
            mAppIcon.setImageResource(R.drawable.ic_launcher);
            mAppName.setText(R.string.app_name);
        } else {
            String pkg = extras.getString(LockService.PACKAGE_NAME);
            mAppIcon.setImageDrawable(getDrawable(getContext(), pkg, extras.getString(LockService.ACTIVITY_NAME)));
            mAppName.setText(AppHelper.getInstance().getAppName(getContext(), pkg));
        }
        mAppName.setTextColor(prefUtils.getThemeColor());
        initLock();
        if (mFPLockHelper == null && AppSettings.hasFinger(getContext()) && prefUtils.isFinger()) {
            mFPLockHelper = new FPLockHelper(mLocker, mFrameFinger, new FPLockHelper.IUnlockListener() {
                @Override
                public void onSuccess() {
                    mLocker.onSuccess(mBundle);
                }

                @Override
                public void error() {
                    // pass type 2 is fingerprint, as in VerifyActivity
                    onFailed(2);
                }
            });
            mFPLockHelper.startListener(this);
        }
        if (!isAdded) {
            mWindowManager.addView(this, LockService.getViewParam(getContext(), mOrientation));
            isAdded = true;
        }
    }

    private void initLock() {
        mLockModeValue = prefUtils.getLockMode().getValue();
        mFrameLock.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        if (mLockModeValue == AppSettings.LockMode.PATTERN.getValue()) {
            PatternLockLayout patternLock = new PatternLockLayout(getContext(), prefUtils);
            patternLock.setIOnPatternListener(new PatternLockLayout.IOnPatternListener() {
                @Override
                public void onPatternWrong(PatternLockLayout.STAGE mode) {
                    onFailed(mLockModeValue);
                }

                @Override
                public void onPatternSuccess(PatternLockLayout.STAGE mode, List<BaseLockPatternView.Cell> value) {
                    mLocker.onSuccess(mBundle);
                }
            });
            mFrameLock.addView(patternLock, lp);
            patternLock.reset();
        } else {
            PasswordLockLayout pinLock = new PasswordLockLayout(getContext(), prefUtils);
            pinLock.setListener(new PasswordLockLayout.IPasscodeListener() {
                @Override
                public void onPasscodeSuccess(PasswordLockLayout.STAGE mode) {
                    mLocker.onSuccess(mBundle);
                }

                @Override
                public void onPasscodeWrong(PasswordLockLayout.STAGE mode) {
                    onFailed(mLockModeValue);
                }
            });
            mFrameLock.addView(pinLock, lp);
            pinLock.initVerifyUi();
            pinLock.init(PasswordLockLayout.STAGE.MODE_VERIFY);
        }
    }

    /**
     * Counted as in VerifyActivity: the fourth failure calls onFailed; with auto-record on, the
     * first prepares the camera and the second takes the intruder photo.
     */
    private void onFailed(int type) {
        attempt++;
        if (attempt >= 4) {
            mLocker.onFailed();
        } else if (prefUtils.getAutoRecordPic()) {
            if (attempt == 1) {
                mBreakInHelper.init();
            }
            if (attempt == 2) {
                SnooperModel mSnooper = new SnooperModel();
                mSnooper.setTime(System.currentTimeMillis());
                mSnooper.setPackageName(mBundle == null ? getContext().getPackageName() : mBundle.getString(LockService.PACKAGE_NAME));
                mSnooper.setActivity(mBundle == null ? null : mBundle.getString(LockService.ACTIVITY_NAME));
                mSnooper.setPassType(type);
                mBreakInHelper.tackPicture(mSnooper);
            }
        }
    }

    /**
     * Hides the lock: out of the window, fingerprint stopped, attempts reset.
     */
    public void unlock() {
        remove();
        attempt = 0;
    }

    public void remove() {
        if (mFPLockHelper != null) {
            mFPLockHelper.stopListener();
            mFPLockHelper = null;
        }
        if (isAdded) {
            mWindowManager.removeView(this);
            isAdded = false;
        }
    }

    /**
     * Rebuilds the lock view for the new orientation, keeping the failure count.
     */
    public void reloadAll(int orientation, int failedAttempts) {
        mOrientation = orientation;
        attempt = failedAttempts;
        initLock();
        if (isAdded) {
            mWindowManager.updateViewLayout(this, LockService.getViewParam(getContext(), orientation));
        }
    }

    public void handleOrientationChange(Configuration newConfig) {
        mLocker.onReload(mBundle, mLockModeValue, newConfig.orientation, attempt);
    }

    /**
     * The fingerprint screen has ended and FPLockHelper has stopped listening: its prompt goes, the
     * lock view stays. The next show starts fingerprint again.
     */
    public void resetToNormal() {
        mFPLockHelper = null;
        mFrameFinger.removeAllViews();
    }

    /**
     * The icon of the locked app. activity may be null, a short ".Name", a full class name or the
     * app's label (BaseWatcher passes the label when it knows no activity), so the app icon and
     * then this app's icon are the fallbacks.
     */
    public static Drawable getDrawable(Context context, String pkg, String activity) {
        PackageManager pm = context.getPackageManager();
        if (activity != null) {
            try {
                return pm.getActivityIcon(new ComponentName(pkg, activity.startsWith(".") ? pkg + activity : activity));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        try {
            return pm.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        }
    }
}
