/*
 * Lays out a numeric keypad as a 4×3 grid of square cells, in RTL order when needed. Each digit
 * button is mapped to a digit, in order or shuffled. Presses build an input string of at most 12
 * characters, and the current string goes to IOnPadButtonClickListener after each change.
 * onFinishInflate wires the buttons and then assigns digits, so the layout must contain every id
 * in padIds.
 */
package in.applock.fingerprint.applocker.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import in.applock.fingerprint.applocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyboardLayout extends ViewGroup {

	public interface IOnPadButtonClickListener {
		void onPadInput(String password);

		boolean isButtonEnable();
	};

	/**
	 * Index i is the digit that the button gets when no shuffle is applied. Each id must be a
	 * Button child, or the findViewById casts and calls throw.
	 */
	private static int[] padIds = { R.id.passcode_btn0, R.id.passcode_btn1,
			R.id.passcode_btn2, R.id.passcode_btn3, R.id.passcode_btn4,
			R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7,
			R.id.passcode_btn8, R.id.passcode_btn9 };

	/**
	 * Twelve cells: ten digits plus room for two more children.
	 */
	private final int mRowCount = 4;
	private final int mColumnCount = 3;
	/**
	 * Maps a button id to the digit it shows and enters.
	 */
	private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<Integer>(
			padIds.length);

	public KeyboardLayout(Context context) {
		this(context, null);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Makes the keypad square. The side is the screen width minus margin dp; in landscape it is
	 * min(half the width, height) minus margin dp. Example: 1080 px wide at density 3 with margin
	 * 40 gives 1080−120 = 960, so 960×960.
	 */
	public void resetLayout(float margin) {
		float d = getResources().getDisplayMetrics().density;
		LayoutParams p = getLayoutParams();
		if (p != null) {
			int width = getResources().getDisplayMetrics().widthPixels;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = Math.min((int) (width * 0.5f),
						getResources().getDisplayMetrics().heightPixels);
			}

			int w = (int) (width - margin * d);
			p.width = w;
			p.height = (int) (w * 1f);
			setLayoutParams(p);
			postInvalidate();
		}
	}

	public void setColor(int color) {

		for (int i = 0; i < padIds.length; i++) {
			Button btn = (Button) findViewById(padIds[i]);
			btn.setTextColor(color);
		}
	}


	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		final boolean isRTL = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
		// Integer division floors the cell size; 960 px with no padding gives colW 320 and rowH
		// 240.
		final int colW = Math.round((r - l - paddingLeft - paddingRight))
				/ mColumnCount;
		final int rowH = Math.round((b - t - paddingTop - paddingBottom))
				/ mRowCount;

		int row = 0;
		int col = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final MarginLayoutParams lp = (MarginLayoutParams) child
						.getLayoutParams();
				int ll, tt, rr, bb;
				// Cell bounds inset by the child's margins; in RTL the column index is mirrored.
				tt = paddingTop + (row * rowH) + lp.topMargin;
				bb = tt + rowH - lp.topMargin - lp.bottomMargin;
				ll = paddingLeft
						+ (isRTL ? (mColumnCount - 1 - col) * colW : col * colW)
						+ lp.leftMargin;
				rr = ll + colW - lp.leftMargin - lp.rightMargin;
				int W = rr - ll;
				int H = bb - tt;
				// Shrinks the longer side, centred, so each child is square. Example: W=320 and
				// H=240 moves ll and rr in by 40 each, so W becomes 240.
				if (W > H) {
					ll = ll + (W - H) / 2;
					rr = rr - (W - H) / 2;
					W = H;
				} else if (W < H) {
					tt = tt + (H - W) / 2;
					bb = bb - (H - W) / 2;
					H = W;
				}
				// Remeasured only when the square differs from the last measure.
				if (W != child.getMeasuredWidth()
						|| H != child.getMeasuredHeight()) {
					child.measure(MeasureSpec.makeMeasureSpec(W,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							H, MeasureSpec.EXACTLY));
				}
				child.layout(ll, tt, rr, bb);
				// Advances the cell. After col 2 of row 0, ++col is 3, so row becomes 1 and col
				// becomes 0. Row wraps modulo 4, and GONE children take no cell.
				row = (row + (++col) / mColumnCount) % mRowCount;
				col %= mColumnCount;
			}
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// MarginLayoutParams everywhere, because onLayout casts each child's params to that type.
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// init runs before onRandom, and both need the inflated children.
		init();
		onRandom(false);
	}
	private View.OnClickListener mPadButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Nothing happens unless a listener is set and reports buttons enabled.
			if (listener != null && listener.isButtonEnable()) {
				if (v.getId() == R.id.passcode_btn_clear) {
					int size = mInputPassword.length();
					if (size > 0) {
						mInputPassword = mInputPassword.substring(0, size - 1);
						listener.onPadInput(mInputPassword);
					}
				}

				if (v instanceof Button) {
					// Only digit buttons are in randoms, so other buttons append nothing.
					if (randoms.get(v.getId()) != null) {

						// Input is capped at 12 digits; further presses are ignored without
						// notifying.
						if (mInputPassword.length() < 12) {
							String input = "" + randoms.get(v.getId());
	
							mInputPassword += input;
							listener.onPadInput(mInputPassword);
						}
					}
				}
			}
		}
	};

	private void init() {

		Typeface typeface = null;
		// The asset font is skipped in the layout editor, where the typeface stays null.
		if (!isInEditMode()) {
			 typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/HELVETICANEUE.TTF");
		}

		for (int j = 0; j < padIds.length; j++) {
			Button btn = (Button) findViewById(padIds[j]);
			btn.setOnClickListener(mPadButtonClickListener);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
			if (!isInEditMode()) {
				// Masking BLACK with 0x80000000 leaves a half-transparent black shadow.
				btn.setShadowLayer(1, -1, 1, Color.BLACK & 0x80000000);
				btn.setTypeface(typeface);
			}
		}
	}

	/**
	 * Rebuilds the id-to-digit map and the button labels. With random false, passcode_btn3 shows
	 * and enters 3. With random true, the ten digits are shuffled across the buttons.
	 */
	void onRandom(boolean random) {
		randoms.clear();
		List<Integer> texts = new ArrayList<Integer>();
		for (int i = 0; i < padIds.length; i++) {
			texts.add(i);
		}

		int i = 0;
		if (random) {
			Collections.shuffle(texts);
		}

		for (int text : texts) {
			randoms.put(padIds[i], text);
			i++;
		}

		for (int j = 0; j < padIds.length; j++) {
			Button btn = (Button) findViewById(padIds[j]);
			btn.setText("" + randoms.get(padIds[j]));
		}

		// The clear view is wired here, not in init, and may be absent.
		View image = findViewById(R.id.passcode_btn_clear);
		if (image != null) {
			image.setOnClickListener(mPadButtonClickListener);
		}
	}

	private IOnPadButtonClickListener listener;

	public void setPadButtonListener(IOnPadButtonClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes the last character; unlike the pad click it does not check isButtonEnable.
	 */
	public void onClearClicked() {
		if (listener != null) {
			int size = mInputPassword.length();
			if (size > 0) {
				mInputPassword = mInputPassword.substring(0, size - 1);
				listener.onPadInput(mInputPassword);
			}
		}
	}

	public void onCleared() {
		if (listener != null) {
			// The listener is notified only if there was input to clear.
			int size = mInputPassword.length();
			if (size > 0) {
				mInputPassword = "";
				listener.onPadInput(mInputPassword);
			}
		}
	}

	public String getInputPassword() {
		return mInputPassword;
	}

	private String mInputPassword = "";

	/**
	 * Clears the input without notifying the listener.
	 */
	public void reset() {
		this.mInputPassword = "";
	}

	@Override
	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);
		// The enabled state reaches the digit buttons but not the clear view.
		for (int i = 0; i < padIds.length; i++) {
			Button btn = (Button) findViewById(padIds[i]);
			btn.setEnabled(enabled);
		}

	}
}
