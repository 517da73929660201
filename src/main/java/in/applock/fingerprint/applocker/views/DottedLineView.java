package in.applock.fingerprint.applocker.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import in.applock.fingerprint.applocker.R;

/**
 * Custom animated line view
 * Can show a dotted line
 * Can be filled horizontally up to given percent
 */
public class DottedLineView extends View {
	private Path path = new Path();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PathEffect pathEffect;
	private Handler.Callback mCallback;
	private float linePercent = 0;

	public DottedLineView(Context context) {
		super(context);
		init();
	}

	public DottedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DottedLineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@SuppressLint("NewApi")
	public DottedLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * initializes the paint. Sets the dashing effect
	 */
	private void init() {
		int dashLength = (int) (5 * getResources().getDisplayMetrics().density);
		// Equal dash and gap lengths with phase 1. At density 2 this gives 10px dashes and 10px
		// gaps.
		pathEffect = new DashPathEffect(new float[] { dashLength, dashLength }, 1);
		mPaint.setStyle(Paint.Style.STROKE);
		// The view has no size yet here, so the stroke width is set again in onDraw.
		mPaint.setStrokeWidth(getHeight() * 2);
		mPaint.setColor(ContextCompat.getColor(getContext(), R.color.theme_mantis_accent));
	}

	/**
	 * Will call Callback.
	 * msg.what will be set to linePercent cast to int
	 */
	public void update() {
		if (mCallback != null) {
			Message message = new Message();
			message.obj = this;
			// linePercent runs from 0 to 1, so after the cast what is 1 only when fully filled and
			// 0 for every smaller value.
			message.what = (int) linePercent;
			mCallback.handleMessage(message);
		}
	}

	/**
	 * Does a smooth fill animation from current position to end position or back
	 * @param selected if true slider will animate to end position, if not will go back to start
	 * @param callback will be notified through update when the animation ends
	 */
	public void animate(boolean selected, Handler.Callback callback) {
		// The callback is replaced even when the state does not change, and in that case it is
		// never called.
		mCallback = callback;
		setSelected(selected);
	}

	public float getLinePercent() {
		return linePercent;
	}

	/**
	 * Will draw a dotted line with the given color and a solid filled line to linePercent
	 * If linePercent is 0 (default) only the dotted line will be shown
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Twice the height, along the top edge: the stroke fills the view's height.
		mPaint.setStrokeWidth(getHeight() * 2);
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(getWidth(), 0);
		mPaint.setPathEffect(pathEffect);
		canvas.drawPath(path, mPaint);
		if (linePercent > 0) {
			mPaint.setPathEffect(null);
			path.reset();
			path.moveTo(0, 0);
			// Solid overlay covering the given fraction of the width along the same line.
			path.lineTo(getWidth() * linePercent, 0);
			canvas.drawPath(path, mPaint);
		}
	}

	public void setCallback(Handler.Callback callback) {
		mCallback = callback;
	}

	/**
	 * Expects a fraction from 0 to 1 of the width, despite the parameter name.
	 */
	public void setLinePercent(float linePercent) {
		this.linePercent = linePercent;
		invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		// Animates only on an actual change. super.setSelected runs afterwards, so isSelected()
		// still returns the old state here.
		if (isSelected() != selected) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The property name must match setLinePercent/getLinePercent, which the animator
				// finds by name. It starts from the current value, so reversing mid-way continues
				// smoothly.
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "linePercent", selected ? new float[] { linePercent, 1 } : new float[] { linePercent, 0 });
				objectAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						update();
					}
				});
				objectAnimator.setDuration(300).start();
			} else {
				setLinePercent(selected ? 1 : 0);
				update();
			}
		}
		super.setSelected(selected);
	}
}
