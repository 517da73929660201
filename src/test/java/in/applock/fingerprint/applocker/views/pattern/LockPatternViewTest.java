/*
 * Checks how LockPatternView turns touches on its 3 by 3 grid into cells and listener calls, and
 * that the pattern's SHA-1 depends on cell order. setUp lays the view out 300 pixels square, and
 * draw and touch turn dot indexes into touches on the dot centres.
 */
package in.applock.fingerprint.applocker.views.pattern;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    private LockPatternView view;
    private final List<String> events = new ArrayList<>();
    private List<Cell> detected;

    @Before
    public void setUp() {
        view = new LockPatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Width is fixed at 300 and height only capped at 400, so a measured height of 300 shows
        // the view keeps itself square, giving each dot a 100 pixel cell.
        assertEquals(300, view.getMeasuredHeight());
        view.layout(0, 0, 300, 300);
        view.setOnPatternListener(new BaseLockPatternView.OnPatternListener() {
            public void onPatternStart() { events.add("start"); }
            public void onPatternCellAdded(List<Cell> pattern) { events.add("add"); }
            public void onPatternDetected(List<Cell> pattern) { events.add("detected"); detected = pattern; }
            public void onPatternCleared() { events.add("cleared"); }
        });
    }

    /** Touches down on the first point, moves through the others, then lifts. Points are dot indexes 0..8. */
    private void draw(int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(t, action, dots[i]);
        }
        // The lift repeats the last point, so it adds no cell and only ends the pattern.
        touch(t, MotionEvent.ACTION_UP, dots[dots.length - 1]);
    }

    private void touch(long t, int action, int dot) {
        // Dot d sits at x = 50 + 100 * (d % 3), y = 50 + 100 * (d / 3); dot 7 gives (150, 250),
        // row 2 column 1, written Cell.of(2, 1).
        MotionEvent e = MotionEvent.obtain(t, t, action, 50 + 100 * (dot % 3), 50 + 100 * (dot / 3), 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void lShapeIsDetectedInOrder() {
        draw(0, 3, 6, 7);
        assertEquals(Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0), Cell.of(2, 1)), detected);
        // One start on the down, one add per cell, detected on the lift, and no cleared.
        assertEquals(Arrays.asList("start", "add", "add", "add", "add", "detected"), events);
    }

    @Test
    public void jumpOverADotAddsIt() {
        draw(0, 2);
        // Dots 0 and 2 share the top row, so the stroke crosses dot 1 and it is added between
        // them.
        assertEquals(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2)), detected);
        draw(0, 8, 2);
        // 0 to 8 crosses the centre (1, 1) and 8 to 2 crosses (1, 2), so five cells result.
        assertEquals(Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(1, 2), Cell.of(0, 2)), detected);
        // A knight's move passes no dot, and a dot already drawn is not added again.
        draw(4, 0, 7, 1);
        // 7 to 1 runs up the middle column through (1, 1), the first cell, so only (0, 1) follows.
        assertEquals(Arrays.asList(Cell.of(1, 1), Cell.of(0, 0), Cell.of(2, 1), Cell.of(0, 1)), detected);
    }

    @Test
    public void disabledInputDetectsNothing() {
        view.setInputEnabled(false);
        draw(0, 3, 6, 7);
        // Not even start is reported.
        assertEquals(new ArrayList<String>(), events);
    }

    @Test
    public void sha1DependsOnTheCellsAndTheirOrder() {
        List<Cell> row = Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2));
        assertEquals("0c7a623fd2bbc05b06423be359e4021d36e721ad", LockPatternUtils.patternToSha1(row));
        // The same cells in another List type give the same hash, while the reversed row below
        // gives another.
        assertEquals(LockPatternUtils.patternToSha1(row),
                LockPatternUtils.patternToSha1(new ArrayList<>(row)));
        assertNotEquals(LockPatternUtils.patternToSha1(row),
                LockPatternUtils.patternToSha1(Arrays.asList(Cell.of(0, 2), Cell.of(0, 1), Cell.of(0, 0))));
    }
}
