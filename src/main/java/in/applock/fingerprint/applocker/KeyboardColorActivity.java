/*
 * Lets the user pick the lock keypad color from a fixed palette using two seek bars whose
 * positions index progressColors. Moving the main bar recolors a preview PasswordLockLayout shown
 * over the wallpaper and redraws the bar's thumb as a swatch of that color. The second bar only
 * forwards its position to the main bar. The chosen color is saved when the user lets go of either
 * bar, and on start the saved color is mapped back to a position.
 */
package in.applock.fingerprint.applocker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.PasswordLockLayout;

public class KeyboardColorActivity extends ParentActivity {

    /**
     * The palette is indexed by seek bar position. Both bars use length minus one as their
     * maximum, so every position maps to an entry, and index 0 is the fallback for a saved color
     * not in the list.
     */
    public static final int[] progressColors = new int[]{
            0xffffffff, // standard
            0xffd9d9d9,
            0xffa8a8a8,
            0xff545454,
            0xff262626,
            0xff000000,
            0xffa30000,
            0xffff0000,
            0xffff5500,
            0xffff8c00,
            0xffffa300,
            0xffff9e4f,
            0xffffcf69,
            0xffffff00,
            0xffffff95,
            0xffccff2f,
            0xff8aff00,
            0xff00c105,
            0xff0b9836,
            0xff00621e,
            0xff004a31,
            0xff60d380,
            0xff6bdcff,
            0xff01c3ff,
            0xff008aff,
            0xff0066ff,
            0xff003ebb,
            0xff002ab1,
            0xff4500e1,
            0xff420080,
            0xff5c00b2,
            0xff9e36ff,
            0xffbe00e7,
            0xffca00a2,
            0xffff3ed9,
            0xffff2f74,
            0xffff6b91,
            0xffff8db8,
            0xff796947,
            0xff683300,
            0xff401f00
    };

    private SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Both bars share this listener, so releasing either one saves the color at that bar's
            // own position; the forwarding below keeps the main bar equal to the secondary one.
            AppSettings.getInstance().saveThemeColor(progressColors[seekBar.getProgress()]);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(seekBar.getId() == R.id.sb_kbcolor){
                mPassword.setColor(progressColors[progress]);
                mSeekColor.setThumb(getThumbDrawable(getResources(), progress));
            }else if(seekBar.getId() == R.id.sb_kbcolor_sec){
                // Checking for a different value avoids a redundant setProgress; the main bar's
                // own callback then updates the preview and thumb.
                if(mSeekColor.getProgress() != progress){
                    mSeekColor.setProgress(progress);
                }
            }
        }
    };

    private SeekBar mSeekColor, mSeekColorTemp;
    private PasswordLockLayout mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kbcolor);
        mSeekColor = (SeekBar)findViewById(R.id.sb_kbcolor);
        mSeekColorTemp = (SeekBar)findViewById(R.id.sb_kbcolor_sec);
        mPassword = (PasswordLockLayout)findViewById(R.id.ui_passwordlock);
        mSeekColorTemp.setMax(progressColors.length - 1);
        mSeekColor.setMax(progressColors.length - 1);
        // The listeners are attached before the initial setProgress calls, so setting the saved
        // position updates the preview through onProgressChanged.
        mSeekColorTemp.setOnSeekBarChangeListener(listener);
        mSeekColor.setOnSeekBarChangeListener(listener);
        final int progress = getProgress(AppSettings.getInstance().getThemeColor());
        mSeekColor.setProgress(progress);
        mSeekColorTemp.setProgress(progress);
        // The thumb is set explicitly because setProgress does not report a position the bar
        // already has, such as 0 on a fresh bar.
        mSeekColor.setThumb(getThumbDrawable(getResources(), progress));

        mPassword.initVerifyUi();
        // The preview is put in verify mode after its verify UI is built.
        mPassword.init(PasswordLockLayout.STAGE.MODE_VERIFY);

        loadWallpaper((ImageView)findViewById(R.id.image_wallpaper));
    }

    /**
     * A linear search for an exact ARGB match; a color not in the palette returns 0.
     */
    private int getProgress(int color){
        for (int i = 0; i < progressColors.length; i++) {
            if(color == progressColors[i]){
                return i;
            }
        }
        return 0;
    }

    public static Drawable getThumbDrawable(Resources resource, int colorIndex){
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Mutable decoding is only supported from Honeycomb, so the flag is skipped on older
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            option.inMutable = true;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap baseBitmap = BitmapFactory.decodeResource(resource, R.drawable.ic_hint_fg, option);
        // Drawing goes into a blank ARGB_8888 bitmap of the icon's size, so the decoded resource
        // itself is not altered.
        Bitmap btm = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(btm);

        // An index past the end of the palette draws only the icon, with no color fill.
        if (colorIndex < progressColors.length) {
            Paint paint = new Paint();
            paint.setColor(progressColors[colorIndex]);
            paint.setStyle(Paint.Style.FILL);
            // Fills the inner area of the icon with proportional bounds; for a 65 by 94 pixel
            // icon, integer division gives left 13, top 15, right 52 and bottom 60.
            canvas.drawRect(new RectF(baseBitmap.getWidth() / 5, baseBitmap.getHeight() / 6,
                            52 * (baseBitmap.getWidth()) / 65, 60 * (baseBitmap.getHeight()) / 94),
                    paint);
        }

        // The icon is drawn after the fill, so its opaque pixels sit on top and its transparent
        // pixels let the color show through.
        canvas.drawBitmap(
                baseBitmap,
                new Rect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()),
                new RectF(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()),
                null);

        return new BitmapDrawable(resource, btm);
    }
}
