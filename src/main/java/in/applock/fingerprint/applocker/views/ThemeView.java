/*
 * Draws a filled circle in the colour given to setColor, sized to the smaller side of its measured
 * area. When selected, it centres a check-mark drawable on top. The drawable is loaded once into a
 * static field shared by every instance, with bounds at its intrinsic size.
 */
package in.applock.fingerprint.applocker.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import in.applock.fingerprint.applocker.R;

public class ThemeView extends View {

    /**
     * Loaded by the first instance and reused by all later ones. If the resource yields null, no
     * check mark is drawn.
     */
    private static Drawable drawable;

    /**
     * Refreshed in onMeasure to cover the whole measured area.
     */
    private Rect rect;
    private Paint paint;
    private boolean slected;

    public ThemeView(Context context) {
        super(context);
        init();
    }

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (drawable == null) {
            // get drawable for the tick mark
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_check_light);

            if (drawable != null) {
                // set the bound of drawable
                drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
            }
        }
        // initialize the bounds and the circle paint
        rect = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        slected = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 120×80 area gives size 80 and a radius of 40, centred at (60, 40).
        int size = (rect.width() > rect.height()) ? rect.height() : rect.width();
        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), size / 2.0f, paint);

        if (slected && drawable != null) {
            // save and restoreToCount keep the translation from affecting later drawing. The
            // translation puts the drawable's centre on the circle's centre.
            int restoreCount = canvas.save();
            Rect r = drawable.getBounds();
            canvas.translate(rect.centerX() - r.width() / 2.0f, rect.centerY() - r.height() / 2.0f);
            drawable.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * postInvalidate schedules a redraw and may be called from any thread.
     */
    public void setColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    /**
     * Stores the flag read by onDraw and schedules a redraw.
     */
    @Override
    public void setSelected(boolean selected) {
        this.slected = selected;
        postInvalidate();
    }
}
