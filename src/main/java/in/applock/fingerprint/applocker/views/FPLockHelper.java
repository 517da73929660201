/*
 * Connects a lock screen to the fingerprint activity through broadcasts. The constructor may
 * inflate a fingerprint status view into the given frame. startListener then registers a receiver
 * for the six actions below and launches FingerPrintActivity. The receiver changes the icon and
 * status text, or reports to the IUnlockListener. stopListener stops the activity and unregisters.
 * The constructor must run before startListener, because reset and the receiver use the views it
 * finds.
 */
package in.applock.fingerprint.applocker.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.applock.fingerprint.applocker.FingerPrintActivity;
import in.applock.fingerprint.applocker.R;
import in.applock.fingerprint.applocker.lockui.Locker;
import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.watcher.BaseWatcher;

public class FPLockHelper {
    /**
     * Action names the receiver dispatches on. ACTION_AUTHENTICATED_PRE only shows the success
     * look. ACTION_AUTHENTICATED is the one that reaches mListener.onSuccess.
     */
    public static final String ACTION_AUTHENTICATED_PRE = "applock.finger.ACTION_AUTHENTICATED_PRE";
    public static final String ACTION_AUTHENTICATED = "applock.finger.ACTION_AUTHENTICATED";
    public static final String ACTION_SHOW = "applock.finger.ACTION_SHOW";
    public static final String ACTION_ERROR = "applock.finger.ACTION_ERROR";
    public static final String ACTION_RESET = "applock.finger.ACTION_RESET";
    public static final String ACTION_DESTROY = "applock.finger.ACTION_DESTROY";

    /**
     * True from a successful registration until unregistering, so unregisterReceiver is never
     * called for a receiver that isn't registered.
     */
    private boolean started = false;
    /**
     * Neutral status colour, used by the constructor and by reset.
     */
    private int tColor = Color.parseColor("#42000000");
    private View view;
    private final Locker mLocker;
    private ImageView mIcon;
    private TextView mErrorTextView;
    private final IUnlockListener mListener;

    /**
     * The receiver keeps its state only in the shared fields, so it serves all six actions of the
     * filter built in startListener.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_AUTHENTICATED)) {
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                } else if (action.equals(ACTION_SHOW)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                } else if (action.equals(ACTION_AUTHENTICATED_PRE)) {
                    mIcon.setImageResource(R.drawable.ic_fingerprint_success);
                    mErrorTextView.setTextColor(0xFF009688);
                    mErrorTextView.setText(
                            mErrorTextView.getResources().getString(R.string.fingerprint_success));
                } else if (action.equals(ACTION_ERROR)) {
                    // The message comes from the "error_msg" extra; the icon switches to the error
                    // drawable before mListener.error is called.
                    String error = intent.getStringExtra("error_msg");
                    mIcon.setImageResource(R.drawable.ic_fingerprint_error);
                    mErrorTextView.setText(error);
                    mErrorTextView.setTextColor(0xFFF4511E);
                    if (mListener != null) {
                        mListener.error();
                    }
                } else if (action.equals(ACTION_RESET)) {
                    reset();
                } else if (action.equals(ACTION_DESTROY)) {
                    // Unregisters and stops the fingerprint activity first, then asks the locker
                    // to reset its mode.
                    stopListener();
                    if (mLocker != null) {
                        mLocker.resetMode();
                    }
                }
            }
        }
    };

    public interface IUnlockListener {

        void onSuccess();

        void error();
    }

     public FPLockHelper( final Locker locker ,final FrameLayout mFrame, final IUnlockListener listener) {
        this.mLocker = locker;
        this.mListener = listener;
        // The views are built only on API 23+ and when AppSettings.hasFinger is true; otherwise
        // mIcon and mErrorTextView stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppSettings.hasFinger(mLocker.getContext())) {
                // Inflated without attaching, because the frame is cleared first and this view
                // then becomes its only child.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.fingerprint_dialog_content, mFrame,false);
                mIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
                mErrorTextView = (TextView) v.findViewById(R.id.fingerprint_status);
                mFrame.removeAllViews();
                mFrame.addView(v);
                mErrorTextView.setTextColor(tColor);
            }
        }
    }

    public Context getContext() {
        return mLocker.getContext();
    }

    /**
     * The given layout is kept for ACTION_SHOW to make visible. A second call stops the running
     * session before starting again.
     */
    public void startListener(View layout) {
        view = layout;
        if (started) {
            stopListener();
        }
        try {
            reset();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_AUTHENTICATED);
            intentFilter.addAction(ACTION_AUTHENTICATED_PRE);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addAction(ACTION_RESET);
            intentFilter.addAction(ACTION_SHOW);
            intentFilter.addAction(ACTION_DESTROY);
            // Registration comes before startFinger, so actions sent once the fingerprint activity
            // runs reach this receiver.
            BaseWatcher.registerNotExported(mLocker.getContext(), mReceiver, intentFilter);
            FingerPrintActivity.startFinger(mLocker.getContext());
            // Set only after both calls succeed; any exception above leaves started false and is
            // swallowed.
            started = true;
        } catch (Exception e) {

        }
    }

    public void stopListener() {
        try {
            // stopFinger runs on every call, but unregistering only happens when a session was
            // started.
            FingerPrintActivity.stopFinger();
            if (started) {
                mLocker.getContext().unregisterReceiver(mReceiver);
                started = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Restores the idle look: hint text in the neutral colour and the default fingerprint icon.
     */
    private  void reset() {
        mErrorTextView.setTextColor(tColor);
        mErrorTextView.setText(mErrorTextView.getResources()
                .getString(R.string.fingerprint_hint));
        mIcon.setImageResource(R.drawable.ic_finger_g);
    }
}
