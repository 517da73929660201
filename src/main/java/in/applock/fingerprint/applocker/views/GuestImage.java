/*
 * Keeps an ImageView square by measuring it with the width spec for both dimensions.
 */
package in.applock.fingerprint.applocker.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GuestImage extends ImageView {
	@SuppressLint("NewApi")
	public GuestImage(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public GuestImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GuestImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GuestImage(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec stands in for the height too, so the height follows the width whatever
		// the layout asks for.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
