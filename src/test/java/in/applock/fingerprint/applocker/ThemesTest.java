/*
 * Drives two theme screens under Robolectric and checks what each saves and shows. The first test
 * picks the theme at list position 3 from the chooser dialog and expects it stored, the dialog
 * closed and the screen rebuilt in that colour. The second expects the keyboard colour bar to
 * recolour the pad at once but to save only when the drag ends.
 */
package in.applock.fingerprint.applocker;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.SeekBar;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.utils.ThemeTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @Before
    public void setUp() {
        // Static, so it would carry a previous test's choice.
        ThemeTools.sTheme = 0;
    }

    @Test
    public void chosenThemeIsSavedAndAppliedAfterRecreate() {
        ActivityController<ThemesActivity> controller = Robolectric.buildActivity(ThemesActivity.class).setup();
        ThemesActivity activity = controller.get();
        // Read before any choice and shown to differ from the current primary colour, so the last
        // check can pass only if the theme really changed.
        int granite = ThemeTools.fetchThemeColor(activity, 3);
        assertNotEquals(granite, ThemeTools.fetchPrimaryColor(activity));

        activity.findViewById(R.id.row_theme).performClick();
        // Runs the work the click posted to the main looper, so the chooser dialog exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView recycler = (RecyclerView) dialog.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.theme_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, activity.getSharedPreferences("theme", 0).getInt("theme_index", -1));
        assertFalse(dialog.isShowing());
        ThemesActivity recreated = controller.get();
        // The controller hands back a new instance only after a recreate, so this proves the
        // choice rebuilt the screen.
        assertNotEquals(activity, recreated);
        assertEquals(granite, ThemeTools.fetchPrimaryColor(recreated));
    }

    @Test
    public void keyboardColourIsSavedWhenTheDragEndsAndShownOnThePad() {
        KeyboardColorActivity activity = Robolectric.buildActivity(KeyboardColorActivity.class).setup().get();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sb_kbcolor);
        Button digit = (Button) activity.findViewById(R.id.passcode_btn5);
        int red = KeyboardColorActivity.progressColors[7];

        seekBar.setProgress(7);
        assertEquals(red, digit.getCurrentTextColor());
        // Moving the bar alone saves nothing: the stored colour is still white.
        assertEquals(0xffffffff, AppSettings.getInstance().getThemeColor());

        // Robolectric performs no real drag, so the finger lift is simulated by calling the
        // listener directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(red, AppSettings.getInstance().getThemeColor());

        KeyboardColorActivity again = Robolectric.buildActivity(KeyboardColorActivity.class).setup().get();
        assertEquals(red, ((Button) again.findViewById(R.id.passcode_btn5)).getCurrentTextColor());
        assertEquals(7, ((SeekBar) again.findViewById(R.id.sb_kbcolor)).getProgress());
    }
}
