/*
 * Tracks one gesture across a 3x3 grid of dots and turns the touches into an ordered list of
 * cells. It reports the start, each added cell, the finished pattern and any cancellation to an
 * OnPatternListener. Touch points pass through detectAndAddHit, which fills in a skipped middle
 * cell and marks cells in a lookup table so that none is added twice; onDraw draws from that list
 * and table. The drawn pattern stays after the finger lifts, until clearPattern or the next touch
 * resets it, and the display mode then returns to Correct.
 */
package in.applock.fingerprint.applocker.views.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots joined by dragging a finger across them.
 */
public class LockPatternView extends BaseLockPatternView {

    /**
     * Used for the dots and the path when the display mode is Wrong, in place of the chosen
     * colour.
     */
    private static final int WRONG_COLOR = 0xFFF44336;
    /** Part of a square, centred on the dot, in which a touch hits the cell. */
    private static final float HIT_FACTOR = 0.6f;

    /**
     * Cells in drawing order; the list holds at most nine, because each cell is added only once.
     */
    private final List<Cell> mPattern = new ArrayList<>(9);
    /**
     * Mirrors the membership of mPattern, so a hit can be checked for a repeat in constant time.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private OnPatternListener mOnPatternListener;
    /**
     * Optional; told to stop intercepting touches while a pattern is being drawn.
     */
    private ViewPager mViewPager;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private int mColor = Color.WHITE;
    private boolean mInputEnabled = true;
    /**
     * Hides the path and keeps selected dots at normal size, so the pattern is not shown while it
     * is drawn.
     */
    private boolean mInStealthMode;
    private boolean mPatternInProgress;
    /**
     * Last finger position, used to draw the line from the last cell to the finger.
     */
    private float mInProgressX;
    private float mInProgressY;
    private float mSquareWidth;
    private float mSquareHeight;

    public LockPatternView(Context context) {
        super(context);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setInputEnabled(boolean inputEnabled) {
        // Does not invalidate, because it only changes whether touches are handled.
        mInputEnabled = inputEnabled;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
    }

    private void resetPattern() {
        mPattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPatternDrawLookup[i][j] = false;
            }
        }
        // Resetting also clears a Wrong display, so the next gesture starts in the normal colour.
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean widthUnspecified = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightUnspecified = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int size;
        // The grid is kept square: with width EXACTLY 1080 and height AT_MOST 1920 the view is
        // 1080 by 1080; with no limits at all it falls back to the suggested minimum.
        if (widthUnspecified && heightUnspecified) {
            size = Math.max(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        } else if (widthUnspecified) {
            size = height;
        } else if (heightUnspecified) {
            size = width;
        } else {
            size = Math.min(width, height);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each of the three squares is a third of the padded area; a 900-pixel width with no
        // padding gives 300 pixels per square.
        mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
        mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            // Returning false lets the touch go to other views while input is off.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The gesture is abandoned and the listener is told the pattern was cleared; a
                // cancel with no pattern in progress changes nothing.
                if (mPatternInProgress) {
                    setPatternInProgress(false);
                    resetPattern();
                    notifyPatternCleared();
                }
                return true;
        }
        return false;
    }

    private void handleActionDown(MotionEvent event) {
        // Each new touch wipes the previous pattern before the first point is tested.
        resetPattern();
        float x = event.getX();
        float y = event.getY();
        Cell hitCell = detectAndAddHit(x, y);
        // A down event outside all dots ends any gesture left marked in progress; a pattern can
        // still start later, when a move reaches a dot.
        if (hitCell == null && mPatternInProgress) {
            setPatternInProgress(false);
            notifyPatternCleared();
        }
        mInProgressX = x;
        mInProgressY = y;
    }

    private void handleActionMove(MotionEvent event) {
        int historySize = event.getHistorySize();
        // Batched historical points are tested one by one, with the current point last, so a fast
        // swipe does not skip a dot between samples.
        for (int i = 0; i <= historySize; i++) {
            float x = i < historySize ? event.getHistoricalX(i) : event.getX();
            float y = i < historySize ? event.getHistoricalY(i) : event.getY();
            detectAndAddHit(x, y);
            mInProgressX = x;
            mInProgressY = y;
        }
        invalidate();
    }

    private void handleActionUp() {
        // Lifting without having hit any dot reports nothing.
        if (!mPattern.isEmpty()) {
            setPatternInProgress(false);
            notifyPatternDetected();
            invalidate();
        }
    }

    private void setPatternInProgress(boolean inProgress) {
        mPatternInProgress = inProgress;
        // Keeps the pager from taking the drag as a page swipe.
        if (mViewPager != null) {
            mViewPager.requestDisallowInterceptTouchEvent(inProgress);
        }
    }

    /**
     * Adds the cell under (x, y) if it is new, and first the cell jumped over when the move from
     * the last cell skips one in a row, a column or a diagonal.
     */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = checkForNewHit(x, y);
        if (cell == null) {
            return null;
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Only a jump of two, or of none, in each direction has a middle cell: (0,0) to (0,2)
            // adds (0,1) first, (0,0) to (2,2) adds (1,1), while (0,0) to (1,2) adds nothing in
            // between.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
                // A middle cell that is already in the pattern is not added again, so the line
                // just passes over it.
                if (!mPatternDrawLookup[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
        return cell;
    }

    private void addCell(Cell cell) {
        if (mPattern.isEmpty()) {
            // The first cell, reached on the down event or later by moving, starts the pattern.
            setPatternInProgress(true);
            notifyPatternStarted();
        }
        mPatternDrawLookup[cell.row][cell.column] = true;
        // The listener receives the live list, not a copy.
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(mPattern);
        }
        if (isHapticFeedbackEnabled()) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    private Cell checkForNewHit(float x, float y) {
        int row = getHit(y, getPaddingTop(), mSquareHeight);
        int column = getHit(x, getPaddingLeft(), mSquareWidth);
        // Misses, and cells already in the pattern, give null.
        if (row < 0 || column < 0 || mPatternDrawLookup[row][column]) {
            return null;
        }
        return Cell.of(row, column);
    }

    /** Returns the row (or column) whose hit area holds the coordinate, or -1. */
    private int getHit(float coordinate, int padding, float squareSize) {
        // With a 300-pixel square the hit area is 180 pixels wide and starts 60 pixels into the
        // square, so a touch in the outer 60 pixels on either side of a dot hits nothing.
        float hitSize = squareSize * HIT_FACTOR;
        float offset = padding + (squareSize - hitSize) / 2f;
        for (int i = 0; i < 3; i++) {
            float hitStart = offset + squareSize * i;
            if (coordinate >= hitStart && coordinate <= hitStart + hitSize) {
                return i;
            }
        }
        return -1;
    }

    private void notifyPatternStarted() {
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternStart();
        }
    }

    private void notifyPatternDetected() {
        if (mOnPatternListener != null) {
            // A copy, because the listener may clear the pattern while it still reads the list.
            mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
        }
    }

    private void notifyPatternCleared() {
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
    }

    private float getCenterX(int column) {
        return getPaddingLeft() + mSquareWidth * column + mSquareWidth / 2f;
    }

    private float getCenterY(int row) {
        return getPaddingTop() + mSquareHeight * row + mSquareHeight / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dots and the stroke scale with the smaller square side, so the dots stay round in a
        // non-square area.
        float square = Math.min(mSquareWidth, mSquareHeight);
        boolean drawPath = !mInStealthMode;
        mPaint.setColor(mDisplayMode == DisplayMode.Wrong ? WRONG_COLOR : mColor);

        if (drawPath && !mPattern.isEmpty()) {
            mPath.rewind();
            Cell first = mPattern.get(0);
            mPath.moveTo(getCenterX(first.column), getCenterY(first.row));
            for (int i = 1; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                mPath.lineTo(getCenterX(cell.column), getCenterY(cell.row));
            }
            if (mPatternInProgress) {
                // While drawing is in progress, the path ends at the finger instead of at the last
                // cell.
                mPath.lineTo(mInProgressX, mInProgressY);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(square / 15f);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPath(mPath, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                boolean selected = drawPath && mPatternDrawLookup[i][j];
                // Selected dots get radius square/6 and the others square/10; in stealth mode
                // every dot uses the smaller radius.
                canvas.drawCircle(getCenterX(j), getCenterY(i), square / (selected ? 6f : 10f), mPaint);
            }
        }
    }
}
