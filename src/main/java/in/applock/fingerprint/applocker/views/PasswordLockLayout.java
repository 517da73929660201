/*
 * Builds a PIN entry screen from an inflated layout whose keypad (KeyboardLayout) reports each
 * input string back here, and each string is echoed into the dots text view. The current STAGE
 * drives behaviour. In MODE_VERIFY every keypad change is compared with the passcode stored in
 * AppSettings, and the listener hears success or a wrong attempt once the lengths match. In
 * MODE_CREATE and MODE_CONFIRM the done button commits input of at least four characters: the
 * first entry is remembered, and a matching second entry is saved. init(STAGE) must run after
 * construction so the keypad and clear-button listeners exist.
 */
package in.applock.fingerprint.applocker.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.applock.fingerprint.applocker.R;
import in.applock.fingerprint.applocker.utils.AppSettings;

public class PasswordLockLayout extends LinearLayout {

    /**
     * Source of the stored passcode, the vibration and random-keypad settings, and the theme
     * colour. It is null in the layout editor preview, where init(STAGE) skips reading the
     * passcode.
     */
    private final AppSettings prefUtils;

    private KeyboardLayout padLayout;
    private TextView tvHeading;
    private ImageButton done;
    private TextView tvPassword;
    private IPasscodeListener mListener;
    /**
     * Holds the first entry from MODE_CREATE, only in memory, until MODE_CONFIRM compares the
     * second entry with it. It reaches AppSettings only on a match.
     */
    private String savedPassword = "";
    /**
     * Starts as MODE_VERIFY, so setNewMode(MODE_VERIFY) on a fresh layout leaves the heading text
     * untouched.
     */
    private STAGE myMode = STAGE.MODE_VERIFY;
    /**
     * Handed to the keypad through isButtonEnable. shake sets it false, and the end of each
     * animation sets it back to true.
     */
    private boolean enable = true;

    /**
     * Uses the supplied settings instead of the AppSettings singleton, then inflates the layout
     * like the other constructors.
     */
    public PasswordLockLayout(Context context, AppSettings prefUtils) {
        super(context);
        this.prefUtils = prefUtils;
        init();
    }

    public PasswordLockLayout(Context context) {
        super(context);
        // isInEditMode is true only in the layout editor preview, which does not touch the
        // settings singleton.
        if (!isInEditMode()) {
            this.prefUtils = AppSettings.getInstance();
        } else {
            this.prefUtils = null;
        }
        init();
    }

    public PasswordLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.prefUtils = AppSettings.getInstance();
        } else {
            this.prefUtils = null;
        }
        init();
    }

    @SuppressLint("NewApi")
    public PasswordLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            this.prefUtils = AppSettings.getInstance();
        } else {
            this.prefUtils = null;
        }
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void init() {
        // The layout is inflated without attaching and then added explicitly. The findViewById
        // calls below depend on it already being a child.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_passwordlock, this, false));
        padLayout = (KeyboardLayout) findViewById(R.id.passcode_layout);
        tvHeading = (TextView) findViewById(R.id.passcode_lock_title);
        done = (ImageButton) findViewById(R.id.passcode_btn_done);
        tvPassword = (TextView) findViewById(R.id.passcode_dots);
        done.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    /**
     * Updates both the flag returned by isButtonEnable and the keypad's own enabled state.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        padLayout.setEnabled(enable);
    }

    /**
     * Only forwards to the keypad; the enable flag is left as it is.
     */
    @Override
    public void setEnabled(boolean enabled) {
        padLayout.setEnabled(enabled);
    }

    /**
     * Arms the keypad and the clear button, so it must be called after construction. The passed
     * mode is replaced by MODE_CREATE when no passcode is stored. The passcode read here is
     * captured by the keypad listener, so a passcode saved later is not compared until init(STAGE)
     * runs again.
     */
    public void init(STAGE mode) {
        // init with the input mode
        setNewMode(mode);

        // get password from data store
        String passcode = (!isInEditMode()) ? prefUtils.getPasscode() : null;

        // if there is no password then this will be for creating password
        if (passcode == null) {
            // For example, init(MODE_VERIFY) with no stored passcode ends in MODE_CREATE, with the
            // done button visible and the create title shown.
            setNewMode(STAGE.MODE_CREATE);
        }

        // using clear button for delete number and long click for clearing whole input
        findViewById(R.id.passcode_btn_clear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                padLayout.onClearClicked();
            }
        });

        // Returning true consumes the long press, so the single-delete click handler does not also
        // run.
        findViewById(R.id.passcode_btn_clear).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                padLayout.onCleared();
                return true;
            }
        });

        // The keypad passes the whole input so far, not just the last key, which is why the length
        // comparison below works.
        padLayout.setPadButtonListener(new KeyboardLayout.IOnPadButtonClickListener() {
            @Override
            public void onPadInput(String password) {
                // The dots view is updated even when no listener is set.
                onDotInput(password);

                if (mListener != null) {
                    if (password.length() >= 0)
                        // set the heptic feedback
                        heptic();
                    // Verification fires only when the input length reaches the stored length.
                    // With "1234" stored, the inputs "1" to "123" do nothing, "1234" reports
                    // success and "1235" reports onPasscodeWrong. The input is not cleared here.
                    if (myMode == STAGE.MODE_VERIFY && passcode != null) {
                        // verify password
                        if (passcode.length() == password.length() && passcode.equals(password))
                            mListener.onPasscodeSuccess(STAGE.MODE_VERIFY);
                        else if (password.length() == passcode.length())
                            mListener.onPasscodeWrong(STAGE.MODE_VERIFY);
                    }
                }
            }

            @Override
            public boolean isButtonEnable() {
                // The keypad asks this flag whether its keys are active, so a running shake blocks
                // input.
                return enable;
            }
        });
    }

    /**
     * Vibrates only when the pattern-vibrate setting is on. The flags make it fire even if haptics
     * are switched off system-wide or on this view.
     */
    private void heptic() {
        if (prefUtils.isPatternVibrate() && Build.VERSION.SDK_INT >= 5) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    /**
     * Calling when the user wants to apply the change.
     */
    public void onDone() {
        // Reached from the done button, which is hidden in MODE_VERIFY. Input shorter than four
        // characters is ignored without any feedback.
        String password = padLayout.getInputPassword();
        if (password.length() >= 4) {
            if (myMode == STAGE.MODE_CREATE) {
                // The stage then moves to MODE_CONFIRM, so the next done compares the new input
                // against this one.
                savedPassword = password;
                setNewMode(STAGE.MODE_CONFIRM);
                // animateToLeft only restores the heading, clears the keypad and re-enables input;
                // no animation runs.
                animateToLeft();
                if (mListener != null)
                    mListener.onPasscodeSuccess(STAGE.MODE_CREATE);

            } else if (myMode == STAGE.MODE_CONFIRM) {
                // On a mismatch such as "1234" then "1243", the stage stays MODE_CONFIRM and
                // savedPassword is kept, so only the second entry is retried.
                if (savedPassword.equals(password)) {
                    prefUtils.savePasscode(password);
                    if (mListener != null) {
                        mListener.onPasscodeSuccess(STAGE.MODE_CONFIRM);
                    }
                } else {
                    tvHeading.setText(R.string.password_title_confirm_wrong);
                    switchToConfirm();
                }
            }
        }
    }

    /**
     * The heading changes only on a real mode switch. Button visibility, keypad reset and clearing
     * the dots happen on every call, so passing the current mode still wipes the input.
     */
    public void setNewMode(STAGE mode) {
        if (myMode != mode) {
            myMode = mode;
            if (tvHeading != null) {
                tvHeading.setText(mode.textId);
            }
        }
        // done button is hidden while verifying
        done.setVisibility(myMode != STAGE.MODE_VERIFY ? View.VISIBLE : View.INVISIBLE);
        padLayout.reset();
        onDotInput("");
    }

    /**
     * Slides the dots row in from the parent's right edge over 400 ms. When the slide ends, it
     * restores the heading for the current mode, clears the keypad and re-enables input.
     */
    void animateFromRight() {

        onDotInput("");

        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, // fromXDelta
                Animation.RELATIVE_TO_PARENT, 0.0f, // toXDelta
                Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0.0f); // toYDelta
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvHeading.setText(myMode.textId);
                padLayout.reset();
                enable = true;
            }
        });
        // Clearing first stops any slide still running, so the new one starts from the right edge.
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(anim);
    }

    private void animateToLeft() {
        tvHeading.setText(myMode.textId);
        padLayout.reset();
        enable = true;
    }

    /**
     * Disables input, then jiggles the dots row horizontally over 800 ms. Both ending and
     * cancelling restore the heading, clear the keypad and dots, and re-enable input, so the
     * wrong-confirm text shows only during the shake.
     */
    private void shake() {
        enable = false;
        final View dotParent = findViewById(R.id.passcode_dot_parent);
        // The offsets are pixels and shrink towards 0. The ten keyframes are spread evenly across
        // the 800 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(dotParent, "translationX", 0, 30, -28, 25, -25, 15, -15, 6, -6, 0)
                .setDuration(800);
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tvHeading.setText(myMode.textId);
                padLayout.reset();
                onDotInput("");
                enable = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling restores the same state, so input is not left disabled.
                tvHeading.setText(myMode.textId);
                padLayout.reset();
                onDotInput("");
                enable = true;
            }
        });
        anim.start();
    }

    /**
     * Shows the raw input string; passing "" blanks the dots.
     */
    private void onDotInput(String password) {
        tvPassword.setText(password);
    }

    public void setListener(IPasscodeListener listener) {
        mListener = listener;
    }

    /**
     * setNewMode clears the input first. The heading set next is replaced with the mode title when
     * the shake finishes.
     */
    public void switchToConfirm() {
        setNewMode(STAGE.MODE_CONFIRM);
        // set heading to try again
        tvHeading.setText(R.string.password_title_confirm_wrong);
        // shake the layout when the pin codes do not match
        shake();
    }

    /**
     * Prepares the keypad for creating a PIN: fixed key order, size 60 and empty input. It always
     * returns false.
     */
    public boolean initCreateUi() {
        padLayout.onRandom(false);
        // set the size of the pod
        padLayout.resetLayout(60);
        padLayout.reset();
        return false;
    }

    /**
     * Prepares the keypad for unlocking: keys are shuffled when the random setting is on, size 80,
     * theme colour, and the dots are cleared.
     */
    public void initVerifyUi() {
        padLayout.onRandom(prefUtils.isRandomPassword());
        // set the size of the pod
        padLayout.resetLayout(80);
        padLayout.reset();
        setColor(prefUtils.getThemeColor());
        onDotInput("");
    }

    /**
     * SRC_ATOP keeps each button icon's shape while replacing its colour with the given one.
     */
    public void setColor(int color) {
        padLayout.setColor(color);
        final ImageButton delete = (ImageButton) findViewById(R.id.passcode_btn_clear);
        tvHeading.setTextColor(color);
        tvPassword.setTextColor(color);
        findViewById(R.id.divider).setBackgroundColor(color);
        delete.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        done.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Callbacks carry the stage that produced them. MODE_VERIFY comes from keypad verification,
     * MODE_CREATE from accepting a first entry, and MODE_CONFIRM from a matching entry that has
     * just been saved.
     */
    public interface IPasscodeListener {
        void onPasscodeSuccess(STAGE pMODE);

        void onPasscodeWrong(STAGE pMODE);
    }

    /**
     * Mode of the layout.
     */
    public enum STAGE {

        MODE_CREATE(R.string.password_title_create),

        MODE_CONFIRM(R.string.password_title_confirm),

        MODE_VERIFY(R.string.password_title_verify);

        /**
         * String resource shown as the heading whenever this stage becomes current.
         */
        int textId;

        STAGE(int id) {
            textId = id;
        }
    }
}
