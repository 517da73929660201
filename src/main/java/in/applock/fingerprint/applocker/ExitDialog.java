/*
 * Shows a title-less exit confirmation dialog on top of the given activity, styled with that
 * activity's accent color, and loads one native ad into a banner while a progress bar spins. The
 * buttons get their click behavior only inside the ad listener. A loaded ad turns the yes button
 * into the ad's call-to-action and the no button into the exit action. A failed load makes yes
 * finish the activity and no just close the dialog. Clicking the ad itself only dismisses the
 * dialog.
 */
package in.applock.fingerprint.applocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.appnext.nativeads.NativeAd;

import in.applock.fingerprint.applocker.utils.RRDrawable;
import in.applock.fingerprint.applocker.utils.ThemeTools;
import in.applock.fingerprint.applocker.views.AppNextBannerExit;

public class ExitDialog extends Dialog {

    private Activity activity;
    private AppNextBannerExit mBanner;
    private ProgressBar mProgress;
    private Button btnNo, btnYes;

    public ExitDialog(Activity context) {
        // Wrapping the activity with its own theme makes the dialog inflate with the same styling
        // as the activity.
        super(new ContextThemeWrapper(context, context.getTheme()));
        this.activity = context;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit);

        mProgress = (ProgressBar) findViewById(R.id.progress_ad);
        mBanner = (AppNextBannerExit) findViewById(R.id.exit_banner);
        // A minimum width equal to the full screen width keeps the banner from shrinking to its
        // content inside the dialog.
        mBanner.setMinimumWidth(activity.getResources().getDisplayMetrics().widthPixels);

        btnNo = (Button) findViewById(R.id.btn_no);
        btnYes = (Button) findViewById(R.id.btn_yes);

        // The banner stays hidden until an ad arrives, and the progress bar fills the space
        // meanwhile.
        mBanner.setVisibility(View.GONE);

        final int color = ThemeTools.fetchAccentColor(activity);
        final RRDrawable yesBackground = new RRDrawable(activity, color);
        // Both buttons use the same accent color, but the extra argument 2 gives the no button a
        // different variant of the rounded drawable than the yes button. The no button's text
        // takes the accent color while yes uses white text.
        final RRDrawable noBackground = new RRDrawable(activity, color, 2);
        btnNo.setTextColor(color);
        btnYes.setTextColor(Color.WHITE);

        // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT >= 16) {
            btnNo.setBackground(noBackground);
            btnYes.setBackground(yesBackground);
        } else {
            btnYes.setBackgroundDrawable(yesBackground);
            btnNo.setBackgroundDrawable(noBackground);
        }

        btnYes.setVisibility(View.VISIBLE);

        mBanner.loadNextAd(ParentActivity.PLACEMENT_ID, new AppNextBannerExit.ExitAdListener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                mBanner.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                btnYes.setText(ad.getCTAText());

                // The yes button is handed to the banner, which binds it to the ad together with
                // the call-to-action text set just above.
                mBanner.onadLoaded(ad, btnYes);

                btnNo.setText("EXIT");
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The banner is destroyed before the dialog is dismissed, and finishing
                        // the activity then leaves the screen the dialog was covering.
                        mBanner.destroy();
                        dismiss();
                        activity.finish();
                    }
                });
            }

            @Override
            public void onAdError() {
                mBanner.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);

                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBanner.destroy();
                        dismiss();
                        activity.finish();
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the yes button, this only closes the dialog and leaves the
                        // activity running.
                        mBanner.destroy();
                        dismiss();
                    }
                });
            }

            @Override
            public void onAdClick() {
                dismiss();
            }
        });

    }

}
