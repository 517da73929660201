/*
 * Lets the user set a pattern or password lock and places the matching lock view at the bottom of
 * a frame over the wallpaper. The mode comes from the "lockmode" extra if present, otherwise from
 * the saved settings. When there is no extra and a mode is already saved, the password view starts
 * in MODE_VERIFY and the pattern view is reset; otherwise both start at creation. On success the
 * lock style is saved, and the activity then returns RESULT_OK to its caller, opens MainActivity,
 * or, after "from_forget", opens MainActivity in a new task.
 */
package in.applock.fingerprint.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.PasswordLockLayout;
import in.applock.fingerprint.applocker.views.PatternLockLayout;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView;
import in.applock.fingerprint.applocker.views.pattern.LockPatternUtils;

import java.util.List;

public class CreateLockActivity extends ParentActivity {

    private AppSettings.LockMode mLockMode = AppSettings.LockMode.NONE;
    private FrameLayout mFrameLayout;
    private boolean forget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings must be initialised before getInstance is used here or by the lock views.
        AppSettings.init(getApplicationContext());
        mLockMode = AppSettings.getInstance().getLockMode();

        if (getIntent().hasExtra("lockmode")) {
            // The default of 0 is never used, because the extra is known to be present.
            mLockMode = AppSettings.parseLockMode(getIntent().getIntExtra("lockmode", 0));
        }

        if (getIntent().hasExtra("from_forget")) {
            forget = true;
        }

        setContentView(R.layout.activity_createlock);
        mFrameLayout = (FrameLayout) findViewById(R.id.frame);
        // Every mode other than PATTERN, including NONE, gets the password screen.
        if (mLockMode == AppSettings.LockMode.PATTERN) {
            setTitle("Set Pattern Lock");
            initPatternUi();
        } else {
            setTitle("Set Password Lock");
            initPasswordUi();
        }
        loadWallpaper((ImageView) findViewById(R.id.image_wallpaper));
    }

    private void initPatternUi() {
        mFrameLayout.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        PatternLockLayout patternLockLayout = new PatternLockLayout(this, AppSettings.getInstance());
        mFrameLayout.addView(patternLockLayout, lp);
        patternLockLayout.setIOnPatternListener(new PatternLockLayout.IOnPatternListener() {
            @Override
            public void onPatternWrong(PatternLockLayout.STAGE stage) {
                CreateLockActivity.this.onError(AppSettings.LockMode.PATTERN);
            }

            @Override
            public void onPatternSuccess(PatternLockLayout.STAGE stage, List<BaseLockPatternView.Cell> pattern) {
                // The pattern is saved as its SHA-1 string, not as the raw cells.
                String strPattern = LockPatternUtils.patternToSha1(pattern);
                AppSettings.getInstance().savePattern(strPattern);
                CreateLockActivity.this.onSuccess(AppSettings.LockMode.PATTERN);
            }
        });

        // Reset is used only when a lock already exists and no mode was requested; a requested
        // mode always starts at Draw.
        if (AppSettings.LockMode.NONE != mLockMode && !getIntent().hasExtra("lockmode")) {
            patternLockLayout.reset();
        } else {
            patternLockLayout.initView(PatternLockLayout.STAGE.Draw);
        }
    }

    private void initPasswordUi() {
        mFrameLayout.removeAllViews();
        PasswordLockLayout passwordLockLayout = new PasswordLockLayout(this, AppSettings.getInstance());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        mFrameLayout.addView(passwordLockLayout, lp);

        passwordLockLayout.setListener(new PasswordLockLayout.IPasscodeListener() {
            @Override
            public void onPasscodeSuccess(PasswordLockLayout.STAGE mode) {
                // Only success in MODE_CONFIRM completes setup, so success callbacks from earlier
                // stages change nothing here.
                if (PasswordLockLayout.STAGE.MODE_CONFIRM == mode) {
                    CreateLockActivity.this.onSuccess(AppSettings.LockMode.PASSWORD);
                }
            }

            @Override
            public void onPasscodeWrong(PasswordLockLayout.STAGE mode) {

            }
        });

        if (AppSettings.LockMode.NONE != mLockMode && !getIntent().hasExtra("lockmode")) {
            passwordLockLayout.init(PasswordLockLayout.STAGE.MODE_VERIFY);
        } else {
            passwordLockLayout.init(PasswordLockLayout.STAGE.MODE_CREATE);
        }

        // This runs after init in both branches.
        passwordLockLayout.initVerifyUi();
    }

    private void onSuccess(AppSettings.LockMode type) {
        // The style is saved before any navigation, so every success path records it.
        AppSettings.getInstance().saveLockStyleType(type);
        if (forget) {
            // After a forgotten lock, MainActivity opens in a new task without calling allow.
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (!getIntent().hasExtra("lockmode")) {
            allow();
            startActivity(new Intent(this, MainActivity.class));
        } else {
            // A caller that passed "lockmode" gets RESULT_OK and stays on its own screen.
            setResult(RESULT_OK);
        }
        finish();
    }

    private void onError(AppSettings.LockMode type) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish();
    }
}
