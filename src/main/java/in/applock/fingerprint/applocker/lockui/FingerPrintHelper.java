/*
 * Runs one fingerprint authentication per setUp call and turns the system callbacks into four UI
 * events. A failed touch reports an error and schedules a UI reset 1600 ms later, replacing any
 * reset still pending. A success cancels the pending reset, shows the about-to-recognize state and
 * reports recognition 300 ms later. stopRecognizing removes both pending runnables and cancels the
 * authentication.
 */
package in.applock.fingerprint.applocker.lockui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import in.applock.fingerprint.applocker.R;

/**
 * Listens for a fingerprint through FingerprintManager and reports each step to the callback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintHelper {

    public interface IFingerLockCallback {
        /**
         * Receives either the system's error text or the fingerprint_not_recognized string.
         */
        void onError(CharSequence error);

        void onResetUi();

        void onAboutToRecognized();

        void onRecognized();
    }

    private final Activity mActivity;
    private final IFingerLockCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CancellationSignal mCancellationSignal;

    /**
     * Held as fields so the same instance can be removed from the handler before it runs.
     */
    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onResetUi();
        }
    };

    private final Runnable mRecognizedRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onRecognized();
        }
    };

    public FingerPrintHelper(Activity activity, IFingerLockCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void setUp() {
        FingerprintManager manager = (FingerprintManager) mActivity.getSystemService(Context.FINGERPRINT_SERVICE);
        // The UI is reset before listening starts, so an earlier error text is cleared.
        mCallback.onResetUi();
        mCancellationSignal = new CancellationSignal();
        // No crypto object, flags 0 and no handler are passed; only whether the finger matches is
        // used.
        manager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling through stopRecognizing is not an error.
                if (mCancellationSignal != null) {
                    mCallback.onError(errString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match is not an error; the system keeps listening for another touch.
                mCallback.onError(mActivity.getString(R.string.fingerprint_not_recognized));
                mHandler.removeCallbacks(mResetRunnable);
                // Example: failures at 0 s and 1 s leave one reset, which runs at 2.6 s, because
                // the second removes the first.
                mHandler.postDelayed(mResetRunnable, 1600);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Stops a reset from a recent failure from overwriting the success state.
                mHandler.removeCallbacks(mResetRunnable);
                mCallback.onAboutToRecognized();
                // The success state shows briefly before the lock goes away.
                mHandler.postDelayed(mRecognizedRunnable, 300);
            }
        }, null);
    }

    public void stopRecognizing() {
        mHandler.removeCallbacks(mResetRunnable);
        // Removing this stops a success that arrives just before the stop from reporting
        // recognition.
        mHandler.removeCallbacks(mRecognizedRunnable);
        if (mCancellationSignal != null) {
            CancellationSignal signal = mCancellationSignal;
            // Cleared before cancel so the error callback that cancellation triggers sees null and
            // skips onError.
            mCancellationSignal = null;
            signal.cancel();
        }
    }
}
