package in.applock.fingerprint.applocker.views.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * The model shared by pattern views: the cells of the 3x3 grid, the listener and the display
 * modes.
 */
public abstract class BaseLockPatternView extends View {

    public BaseLockPatternView(Context context) {
        super(context);
    }

    public BaseLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A cell of the 3x3 grid. Cells are interned by {@link #of(int, int)}, so a list of cells can be
     * compared with List.equals.
     */
    public static class Cell {
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return sCells[row][column];
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);

        void onPatternCleared();
    }

    public enum DisplayMode {
        Correct, Wrong
    }
}
