/*
 * Hosts fingerprint recognition in an empty, full-screen activity. A touch, leaving the foreground
 * or stopFinger closes it, and the back key is ignored. Results from the helper are not shown here
 * but sent as package-scoped broadcasts, so a separate lock screen can react. ACTION_SHOW is
 * announced at creation and ACTION_DESTROY at teardown. A static reference to the current instance
 * lets stopFinger close it from outside.
 */
package in.applock.fingerprint.applocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import in.applock.fingerprint.applocker.lockui.FingerPrintHelper;

public class FingerPrintActivity extends Activity {

    /**
     * Holds the most recently created instance; stopFinger clears it, and so does onDestroy of
     * that same instance.
     */
    private static Activity activity;
    private FingerPrintHelper mFingerPrintHelper;

    // Forwards fingerprint events to the lock screen as broadcasts
    private FingerPrintHelper.IFingerLockCallback mCallback = new FingerPrintHelper.IFingerLockCallback() {
        @Override
        public void onError(CharSequence error) {
            sendBroadcast(new Intent("applock.finger.ACTION_ERROR")
                    .putExtra("error_msg", error)
                    .setPackage(getPackageName()));
        }

        @Override
        public void onResetUi() {
            sendBroadcast(new Intent("applock.finger.ACTION_RESET")
                    .setPackage(getPackageName()));
        }

        @Override
        public void onAboutToRecognized() {
            sendBroadcast(new Intent("applock.finger.ACTION_AUTHENTICATED_PRE")
                    .setPackage(getPackageName()));
        }

        @Override
        public void onRecognized() {
            sendBroadcast(new Intent("applock.finger.ACTION_AUTHENTICATED")
                    .setPackage(getPackageName()));
        }
    };

    public static void startFinger(Context context) {
        Intent intent = new Intent(context, FingerPrintActivity.class);
        // NEW_TASK is needed because the caller's context may not be an activity, for example a
        // service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void stopFinger() {
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    /**
     * The empty body ignores the back key, so the screen closes only through touch, onStop or
     * stopFinger.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the activity never stays in the background while the helper is
        // listening.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                // Returning false leaves the event unconsumed; the finish call alone closes the
                // screen on the first touch.
                return false;
            }
        });

        mFingerPrintHelper = new FingerPrintHelper(this, mCallback);
        mFingerPrintHelper.setUp();

        sendBroadcast(new Intent("applock.finger.ACTION_SHOW").setPackage(getPackageName()));
    }

    @Override
    protected void onDestroy() {
        if (mFingerPrintHelper != null) {
            // Recognition is stopped before the destroy broadcast, so no further fingerprint
            // broadcasts follow it.
            mFingerPrintHelper.stopRecognizing();
        }

        getApplicationContext().sendBroadcast(new Intent("applock.finger.ACTION_DESTROY"));
        super.onDestroy();
        // A newer screen may already have replaced this one.
        if (activity == this)
            activity = null;
    }

}
