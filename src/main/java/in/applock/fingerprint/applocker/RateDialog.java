/*
 * Rating dialog shown over MainActivity, themed with the activity's theme. A rating of 4 or 5
 * opens the store page; a lower one shows a thanks message. Unless forced, the choice is stored in
 * the "recent" preferences: a high rating, or a low one after an earlier low one, sets "rated",
 * and a first low rating records "negTime". The exit button closes both the dialog and the
 * activity.
 */
package in.applock.fingerprint.applocker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateDialog extends Dialog {

    private MainActivity activity;
    private TextView tvMessage;
    private RatingBar mRating;

    /**
     * True hides the exit button, skips every preference write and keeps MainActivity open after a
     * high rating.
     */
    boolean forece = false;

    public RateDialog(MainActivity context){
        super(new ContextThemeWrapper(context, context.getTheme()));
        activity = context;
    }

    public RateDialog(MainActivity context, boolean force){
        super(new ContextThemeWrapper(context, context.getTheme()));
        activity = context;
        this.forece = force;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        // Read once when the dialog is created: nTime 0 means no earlier low rating was saved, and
        // time is the value saved as negTime.
        final long time = System.currentTimeMillis();
        final long nTime = activity.getSharedPreferences("recent",
                Context.MODE_PRIVATE).getLong("negTime", 0);

        tvMessage = (TextView) findViewById(R.id.thanks_msg);
        mRating = (RatingBar) findViewById(R.id.rating_bar);
        mRating.setNumStars(5);
        mRating.setStepSize(1);
        mRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Example: 3 stars with no negTime saves negTime; 3 stars in a later dialog finds
                // it set and marks rated. Within one dialog nTime never changes, so repeated low
                // ratings only rewrite negTime.
                if (rating < 4) {
                    tvMessage.setText("Thanks,We will work hard to improve this app.");
                    tvMessage.setVisibility(View.VISIBLE);
                    if (!forece) {
                        if (nTime > 0) {
                            activity.getSharedPreferences("recent",
                                    Context.MODE_PRIVATE).edit().putBoolean("rated", true).commit();
                        } else {
                            activity.getSharedPreferences("recent",
                                    Context.MODE_PRIVATE).edit().putLong("negTime", time).commit();
                        }
                    }
                } else {
                    if (!forece) {
                        activity.getSharedPreferences("recent",
                                Context.MODE_PRIVATE).edit().putBoolean("rated", true).commit();
                    }
                    dismiss();
                    startRateApp();
                    if (!forece) {
                        activity.finish();
                    }
                }
            }
        });
        if (forece) {
            findViewById(R.id.btn_exit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    activity.finish();
                }
            });
        }
    }

    protected void startRateApp() {
        try {
            // Tries the market: URI first; if starting it throws, as when no app handles that
            // scheme, it falls back to the web store page.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }
}
