/*
 * Hosts a LockPatternView and a title, and acts as the view's OnPatternListener to run either a
 * two-step pattern setup or an unlock check. Each finished pattern goes to onPatternDetected,
 * which picks the next STAGE from the current one. updateStage then sets the title and input state
 * and may chain to another stage, notify the IOnPatternListener or schedule a clear. Construction
 * starts in the Draw stage; reset switches to Unlock, which compares a SHA-1 string of the pattern
 * with the one in AppSettings. A wrong pattern stays visible for two seconds through a runnable
 * posted on the pattern view, and a new touch cancels it.
 */
package in.applock.fingerprint.applocker.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.applock.fingerprint.applocker.R;
import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView.Cell;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView.OnPatternListener;
import in.applock.fingerprint.applocker.views.pattern.LockPatternUtils;
import in.applock.fingerprint.applocker.views.pattern.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class PatternLockLayout extends FrameLayout implements OnPatternListener {

    /**
     * The number of milliseconds to delay before clearing the pattern after a wrong pattern.
     *
     * @see #postClearPatternRunnable()
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

    protected LockPatternView mPatternView;
    /**
     * The pattern that the user drew previously. This is set once a valid pattern is drawn in the
     * {@link STAGE#Draw} stage.
     */
    private List<Cell> mPattern;

    protected TextView mMessageText;
    /**
     * updateStage(Draw) from init replaces this value right after construction.
     */
    private STAGE mStage = STAGE.Draw;
    private IOnPatternListener listener;
    private final AppSettings prefUtils;
    /**
     * Set to 4 in initView. In setup, a shorter pattern becomes DrawTooShort; in unlock, it fails
     * without being reported to the listener.
     */
    private int mMinPatternSize;

    /**
     * messageId is the title and patternEnabled decides whether the view accepts drawing.
     * DrawValid and UnlockWrong never stay current, because updateStage moves on to Confirm and
     * Unlock at once.
     */
    public enum STAGE {
        Draw(R.string.pattern_draw, true),
        /**
         * This message is formatted with mMinPatternSize.
         */
        DrawTooShort(R.string.pattern_min_dot, true),
        DrawValid(R.string.pattern_recoreded, false),
        Confirm(R.string.pattern_redraw, true),
        ConfirmWrong(R.string.pattern_retry, true),
        ConfirmCorrect(R.string.pattern_recreate, false),
        Unlock(R.string.pattern_draw_unlock, true),
        UnlockWrong(R.string.pattern_retry, false),
        ;

        /**
         * @param headerMessage the message displayed at the top.
         */
        STAGE(int headerMessage, boolean patternEnabled) {
            this.messageId = headerMessage;
            this.patternEnabled = patternEnabled;
        }

        final public int messageId;
        final public boolean patternEnabled;
    }

    /**
     * onPatternSuccess receives ConfirmCorrect with the setup pattern, or Unlock with the drawn
     * pattern. onPatternWrong receives ConfirmWrong or Unlock.
     */
    public interface IOnPatternListener {
        void onPatternSuccess(STAGE pMODE, List<Cell> pPatter);

        void onPatternWrong(STAGE pMODE);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @SuppressLint("NewApi")
    public PatternLockLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Settings stay null in the layout editor preview, and initView skips them there.
        if (isInEditMode()) {
            prefUtils = null;
        } else {
            prefUtils = AppSettings.getInstance();
        }
        init();
    }

    @SuppressLint("NewApi")
    public PatternLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            prefUtils = null;
        } else {
            prefUtils = AppSettings.getInstance();
        }
        init();
    }

    public PatternLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            prefUtils = null;
        } else {
            prefUtils = AppSettings.getInstance();
        }
        init();
    }

    public PatternLockLayout(Context context) {
        super(context);
        if (isInEditMode()) {
            prefUtils = null;
        } else {
            prefUtils = AppSettings.getInstance();
        }
        init();
    }

    /**
     * Uses the supplied settings instead of the AppSettings singleton.
     */
    public PatternLockLayout(Context context, AppSettings prefUtils) {
        super(context);
        this.prefUtils = prefUtils;
        init();
    }

    private void init() {
        // The inflated child must be added before initView, which looks up the title and pattern
        // view inside it.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_patternlock, this, false));
        initView(STAGE.Draw);
    }

    /**
     * Looks the views up again, resets the minimum size and then enters the given stage. The title
     * set here is replaced at once by updateStage. Stealth mode is forced off here, while initPref
     * takes it from the pattern-visible setting.
     */
    public void initView(STAGE stage) {

        mMinPatternSize = 4;
        mMessageText = (TextView) findViewById(R.id.pattern_lock_title);
        mPatternView = (LockPatternView) findViewById(R.id.pattern_view);
        // set text for Message
        mMessageText.setText(R.string.pattern_draw_unlock);
        mPatternView.setInStealthMode(false);
        // init preference if it is not Used in Editor Mode
        if (!isInEditMode()) {
            mPatternView.setHapticFeedbackEnabled(prefUtils.isPatternVibrate());
            // set the Main Color
            mPatternView.initColor(prefUtils.getThemeColor());
            // set color for texts on Layout
            mMessageText.setTextColor(prefUtils.getThemeColor());
        }
        mPatternView.setOnPatternListener(this);
        updateStage(stage);
    }

    /**
     * Switches to Unlock and reapplies the settings, including pattern visibility, which initView
     * does not read.
     */
    private void initPref() {
        updateStage(STAGE.Unlock);
        mPatternView.setInStealthMode(!prefUtils.isPatternVisible());
        mPatternView.setHapticFeedbackEnabled(prefUtils.isPatternVibrate());
        // set the Main Color
        mPatternView.initColor(prefUtils.getThemeColor());
        // set color for texts on Layout
        mMessageText.setTextColor(prefUtils.getThemeColor());
    }

    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Removing first keeps at most one clear queued and restarts the 2000 ms delay from now.
     */
    protected void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    /**
     * Resets the display mode along with clearing, so the next drawing is not shown in the wrong
     * style.
     */
    final private Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
            mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }
    };

    @Override
    public void onPatternStart() {
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        switch (mStage) {
            case Draw:
            case DrawTooShort:
                // For example, 3 cells with a minimum of 4 gives DrawTooShort, shown as wrong and
                // cleared after two seconds. The next attempt comes back to this same branch.
                if (pattern.size() < mMinPatternSize) {
                    updateStage(STAGE.DrawTooShort);
                } else {
                    // A copy is kept, so the stored setup pattern is independent of the list the
                    // view passed.
                    mPattern = new ArrayList<>(pattern);
                    updateStage(STAGE.DrawValid);
                }
                break;
            case Confirm:
            case ConfirmWrong:
                // during confirm mode if the pattern is correct
                if (pattern.equals(mPattern)) {
                    updateStage(STAGE.ConfirmCorrect);

                } else { // if pattern is wrong update the mode

                    updateStage(STAGE.ConfirmWrong);
                }
                break;

            case Unlock:
                // check the pattern is correct
                if (isPatternCorrect(pattern)) {
                    onSuccess(pattern);
                } else {
                    // updateStage(UnlockWrong) then chains to Unlock, so the final title is the
                    // unlock message and the stage is Unlock again.
                    mMessageText.setText(R.string.pattern_retry);
                    mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    postClearPatternRunnable();
                    updateStage(STAGE.UnlockWrong);
                    // report the wrong attempt only when the pattern is long enough
                    if (pattern.size() >= mMinPatternSize && listener != null)
                        listener.onPatternWrong(STAGE.Unlock);
                }
                break;
            default:
                // Only a pattern arriving in DrawValid, ConfirmCorrect or UnlockWrong reaches this
                // branch; those stages disable input or are left at once.
                throw new IllegalStateException("Unexpected stage " + mStage + " when " + "entering the pattern.");
        }
    }

    @Override
    public void onPatternCleared() {
        // The pattern is already gone, so a pending clear has nothing left to do.
        removeClearPatternRunnable();
    }

    // verify the pattern with data store
    protected boolean isPatternCorrect(List<Cell> pattern) {
        // When nothing is stored, equals against null returns false, so every pattern fails.
        final String strPattern = LockPatternUtils.patternToSha1(pattern);
        return strPattern.equals(prefUtils.getPattern());
    }

    /**
     * mStage is Unlock on this path, so the listener receives Unlock.
     */
    protected void onSuccess(List<Cell> pattern) {
        if (listener != null)
            listener.onPatternSuccess(mStage, pattern);
    }

    protected void onWrongPattern() {
        if (listener != null)
            listener.onPatternWrong(mStage);
    }

    protected void onCancel() {

    }

    protected void onForgotPassword() {

    }

    public void setMessage(String message) {
        mMessageText.setText(message);
    }

    /**
     * Sets the title and input state, then runs the stage-specific step. It recurses for DrawValid
     * and UnlockWrong, so those stages hand over immediately.
     */
    public void updateStage(STAGE newStage) {
        this.mStage = newStage;

        if (this.mStage == STAGE.DrawTooShort) {
            // The DrawTooShort string takes the minimum size as a format argument, for example 4.
            mMessageText.setText(getContext().getString(this.mStage.messageId, mMinPatternSize));
        } else {
            mMessageText.setText(this.mStage.messageId);
        }


        mPatternView.setInputEnabled(this.mStage.patternEnabled);
        switch (this.mStage) {
            case Draw:
                mPatternView.clearPattern();
                break;
            case DrawTooShort:
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;
            case DrawValid:
                // The recursion sets the Confirm title and clears the pattern, so the DrawValid
                // title is replaced at once and the user draws the second time.
                updateStage(STAGE.Confirm);
                break;
            case Confirm:
                mPatternView.clearPattern();
                break;
            case ConfirmWrong:
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                // The stage stays ConfirmWrong, so the next pattern is checked again against the
                // first one, and the listener receives ConfirmWrong.
                if (listener != null) listener.onPatternWrong(this.mStage);
                break;
            case ConfirmCorrect:
                // Passes the first pattern from setup. Input stays disabled because ConfirmCorrect
                // has patternEnabled false.
                if (listener != null) listener.onPatternSuccess(this.mStage, mPattern);
                break;
            case UnlockWrong:
                // Unlock is applied first to re-enable input and set its title; Unlock has no step
                // of its own. The wrong display comes after, so the drawn pattern stays marked
                // wrong until the delayed clear runs.
                updateStage(STAGE.Unlock);
                postClearPatternRunnable();
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                break;

        }
    }

    public void setIOnPatternListener(IOnPatternListener l) {
        listener = l;
    }

    public void setViewPager(ViewPager l) {
        mPatternView.setViewPager(l);
    }

    /**
     * Prepares the layout for unlocking: it enters Unlock with fresh settings, drops any pending
     * clear and shows an empty pattern that accepts input.
     */
    public void reset() {
        // update all preferences
        initPref();
        // update the layout
        removeClearPatternRunnable();
        mPatternView.clearPattern();
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        mPatternView.setInputEnabled(true);
    }
}
