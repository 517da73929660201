package in.applock.fingerprint.applocker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle in one colour: filled, or outlined with a stroke of the given width in dp.
 */
public class RRDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mRadius;

    public RRDrawable(Context context, int color) {
        mPaint.setColor(color);
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
    }

    public RRDrawable(Context context, int color, int strokeDp) {
        this(context, color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the outline, so it is inset by half its width to stay inside.
        float inset = mPaint.getStrokeWidth() / 2;
        mRect.set(getBounds());
        mRect.inset(inset, inset);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
