/*
 * Drives the lock screens through Robolectric as a user would: creating the first passcode and
 * recovery answer, unlocking at launch by passcode, pattern or fingerprint, resetting a forgotten
 * lock, and creating a new lock. The static helpers type, enter and draw turn digit strings and
 * dot lists into clicks and touch events on the keypad and pattern view. setUp initialises the
 * AppSettings singleton against the test application, and the tests check both what the views show
 * and what AppSettings has stored. The started activities, services and broadcasts are read back
 * through the Robolectric shadows, and reading the next started activity consumes it.
 */
package in.applock.fingerprint.applocker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.pattern.BaseLockPatternView.Cell;
import in.applock.fingerprint.applocker.views.pattern.LockPatternUtils;
import in.applock.fingerprint.applocker.watcher.WatchPakageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-4: first run, unlock at launch, forgotten lock, new lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    /**
     * Indexed by digit value, so PAD[7] is the id of key 7; type depends on this when it turns a
     * character into an index with c - '0'.
     */
    static final int[] PAD = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
            R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7, R.id.passcode_btn8,
            R.id.passcode_btn9};

    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // init has to run before getInstance, so settings is bound to this test's application.
        AppSettings.init(app);
        settings = AppSettings.getInstance();
    }

    /** Types the digits after clearing what was typed before, as a long press on clear does. */
    static void type(View root, String digits) {
        // A long press on clear empties any digits still pending, so every call starts from an
        // empty entry however the previous one ended.
        root.findViewById(R.id.passcode_btn_clear).performLongClick();
        for (char c : digits.toCharArray()) {
            // A character outside 0-9 gives an index outside PAD and throws, so digits may only
            // hold decimal digits.
            root.findViewById(PAD[c - '0']).performClick();
        }
    }

    /** Types the code and presses Done, as when creating or confirming a passcode. */
    static void enter(View root, String digits) {
        type(root, digits);
        // Done is pressed only after every digit is in, so the screen sees the whole code at once.
        root.findViewById(R.id.passcode_btn_done).performClick();
    }

    /** Drags across the dots (0..8, row by row) of the pattern view inside root. */
    static void draw(View root, int... dots) {
        View view = root.findViewById(R.id.pattern_view);
        // Dot centres sit at cell * (column + 0.5) and cell * (row + 0.5); with a width of 300 the
        // cell is 100, and dot 5 (row 1, column 2) is touched at (250, 150).
        float cell = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        // The loop runs one step past the last dot. For dots 0, 1, 2, 5 it sends DOWN on 0, MOVE
        // on 1, 2 and 5, then UP on 5 again, because Math.min holds the index at the last dot. An
        // empty dots array gives index -1 and throws.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event carries the same timestamp t, so the gesture has no real duration.
            MotionEvent e = MotionEvent.obtain(t, t, action, cell * (dot % 3 + 0.5f), cell * (dot / 3 + 0.5f), 0);
            view.dispatchTouchEvent(e);
            // The event goes back to the pool only after dispatch has returned.
            e.recycle();
        }
    }

    /**
     * With a passcode stored and the mode set to PASSWORD, the launcher opens on the keypad rather
     * than the first-run flow.
     */
    private void savePasscodeLock() {
        settings.savePasscode("1234");
        settings.saveLockStyleType(AppSettings.LockMode.PASSWORD);
    }

    private static String startedClass(Activity activity) {
        // Consumes the next started intent, so a second call sees the one after it; it throws a
        // NullPointerException when nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean sentHome(Activity activity) {
        // Also consumes the next started intent; null counts as not sent home.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && intent.hasCategory(Intent.CATEGORY_HOME);
    }

    @Test
    public void firstRunCreatesPasscodeAndRecoveryThenOpensMain() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // With no lock stored, the launcher forwards straight to FirstActivity.
        assertEquals(FirstActivity.class.getName(), startedClass(launcher));
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        View root = first.findViewById(android.R.id.content);
        // The first entry sets the code and the second confirms it; only after a matching
        // confirmation does the recovery form appear.
        enter(root, "1234");
        enter(root, "1234");
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_recovery).getVisibility());

        EditText question = (EditText) first.findViewById(R.id.input_question);
        EditText answer = (EditText) first.findViewById(R.id.input_answer);
        // onSave checks the question before the answer, so an empty form flags only the question,
        // and the answer is flagged on the next try.
        first.onSave(null);
        assertNotNull(question.getError());
        question.setText("Pet?");
        first.onSave(null);
        assertNotNull(answer.getError());
        // The surrounding spaces are kept here so the stored value can show that the answer is
        // trimmed before it is saved.
        answer.setText(" Rex ");

        // Storage and camera are asked first, then drawing over other apps.
        first.onSave(null);
        // Storage and camera are asked for together, in a single request of two permissions.
        assertEquals(2, shadowOf(first).getLastRequestedPermission().requestedPermissions.length);
        // Clears the queue so the overlay-settings intent peeked below is the first one found.
        shadowOf(first).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(false);
        // The permission result is delivered by hand after granting, because Robolectric shows no
        // system dialog; with overlays still denied, the activity then asks through an
        // AlertDialog.
        first.onRequestPermissionsResult(22, new String[0], new int[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained so the positive button's action has run before the started intent
        // is checked.
        shadowOf(first.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(first).peekNextStartedActivity().getAction());
        // Consumes the settings intent, so startedClass below reaches the intent that opens
        // MainActivity.
        shadowOf(first).getNextStartedActivity();
        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays are allowed, this result finishes setup: the lock is saved, the watcher
        // service is started and MainActivity is opened.
        first.onActivityResult(112, Activity.RESULT_OK, null);

        assertEquals(AppSettings.LockMode.PASSWORD, settings.getLockMode());
        assertEquals("1234", settings.getPasscode());
        assertEquals("Pet?", settings.getQuestion());
        assertEquals("Rex", settings.getUserAnswer());
        assertEquals(WatchPakageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), startedClass(first));
        assertTrue(first.isFinishing());
    }

    @Test
    public void firstRunConfirmMismatchStaysOnConfirm() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        View root = first.findViewById(android.R.id.content);
        enter(root, "1234");
        enter(root, "9999");
        // A mismatched confirmation only changes the title, and nothing is stored.
        assertEquals(first.getString(R.string.password_title_confirm_wrong),
                ((TextView) first.findViewById(R.id.passcode_lock_title)).getText().toString());
        assertNull(settings.getPasscode());
    }

    @Test
    public void keypadKeysStaySquareInCellsTallerThanWide() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        View pad = first.findViewById(R.id.passcode_layout);
        // A 300 by 800 keypad gives cells that are taller than wide, which is the case where a key
        // could stretch.
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 800);
        View one = pad.findViewById(R.id.passcode_btn1);
        assertEquals(one.getWidth(), one.getHeight());
    }

    @Test
    public void unlockAtLaunchWithPasscodeOpensMain() {
        savePasscodeLock();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ui_passwordlock).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.ui_patternlock).getVisibility());
        // Earlier starts are cleared, so the service found after typing is one that the unlock
        // started.
        shadowOf(app).clearStartedServices();
        // No Done key: the code is checked as it is typed.
        type(launcher.findViewById(android.R.id.content), "1234");

        assertEquals(WatchPakageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Takes the newest broadcast; the unlock announces the app's own package as unlocked.
        Intent unlocked = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("applock.watcher.APP_UNLOCKED", unlocked.getAction());
        assertEquals(app.getPackageName(), unlocked.getStringExtra("extra"));
        assertEquals(MainActivity.class.getName(), startedClass(launcher));
    }

    @Test
    public void fourthWrongCodeOrBackSendsHome() {
        savePasscodeLock();
        // Turning the photo off keeps the failures from reaching for a camera.
        settings.saveAutoRecordPic(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = launcher.findViewById(android.R.id.content);
        type(root, "1111");
        type(root, "2222");
        type(root, "3333");
        // Three wrong codes leave the screen open; the fourth sends the user home and finishes.
        assertFalse(launcher.isFinishing());
        type(root, "4444");
        assertTrue(sentHome(launcher));
        assertTrue(launcher.isFinishing());

        // A fresh launcher shows that back on its own also sends the user home.
        LauncherActivity other = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(sentHome(other));
    }

    @Test
    public void unlockAtLaunchWithPatternAndSwitchToPasscode() {
        savePasscodeLock();
        // Cells are given as (row, column), matching draw's row-by-row numbering: (0,0), (0,1),
        // (0,2), (1,2) are dots 0, 1, 2, 5, which is the path drawn below.
        settings.savePattern(LockPatternUtils.patternToSha1(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2))));
        settings.saveLockStyleType(AppSettings.LockMode.PATTERN);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ui_patternlock).getVisibility());

        // Both secrets are stored, so the overflow menu offers the passcode.
        ListPopupWindow popup = openMenu(launcher);
        // Item 0 switches to the other method, so picking it twice returns to the pattern.
        assertEquals(launcher.getString(R.string.menu_unlock_using_password), popup.getListView().getAdapter().getItem(0));
        popup.performItemClick(0);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ui_passwordlock).getVisibility());
        openMenu(launcher).performItemClick(0);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ui_patternlock).getVisibility());

        draw(launcher.findViewById(android.R.id.content), 0, 1, 2, 5);
        assertEquals(MainActivity.class.getName(), startedClass(launcher));
    }

    private ListPopupWindow openMenu(Activity launcher) {
        launcher.findViewById(R.id.lock_overflow_menu).performClick();
        return shadowOf(app).getLatestListPopupWindow();
    }

    @Test
    public void fingerprintUnlocksAndItsErrorCountsAsFailure() {
        savePasscodeLock();
        // The fingerprint option is read under the key "finger".
        settings.saveBoolean("finger", true);
        settings.saveAutoRecordPic(false);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        // Detected hardware and one enrolled finger are both set here, and the launcher then shows
        // the fingerprint hint.
        fingerprints.setDefaultFingerprints(1);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView status = (TextView) launcher.findViewById(R.id.fingerprint_status);
        assertEquals(launcher.getString(R.string.fingerprint_hint), status.getText().toString());
        fingerprints.authenticationFails();
        assertEquals(launcher.getString(R.string.fingerprint_not_recognized), status.getText().toString());
        View root = launcher.findViewById(android.R.id.content);
        type(root, "1111");
        type(root, "2222");
        // The fingerprint failure was the first of four.
        type(root, "3333");
        // The fingerprint failure, with three wrong codes, makes four failures, so the third typed
        // code already sends the user home.
        assertTrue(sentHome(launcher));

        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        fingerprints.authenticationSucceeds();
        assertEquals(second.getString(R.string.fingerprint_success),
                ((TextView) second.findViewById(R.id.fingerprint_status)).getText().toString());
        // MainActivity is only started once the main looper has run 300 ms past the success.
        shadowOf(second.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(MainActivity.class.getName(), startedClass(second));
    }

    @Test
    public void forgottenLockResetsThroughTheRecoveryAnswer() {
        savePasscodeLock();
        // Any non-null pattern is enough here: with both secrets stored the menu has two items,
        // and item 1 opens recovery.
        settings.savePattern("anything");
        settings.saveQuestion("Pet?");
        settings.saveUserAnswer("Rex");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        openMenu(launcher).performItemClick(1);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.layout_recover).getVisibility());
        EditText question = (EditText) launcher.findViewById(R.id.input_question);
        EditText answer = (EditText) launcher.findViewById(R.id.input_answer);
        assertEquals("Pet?", question.getText().toString());

        answer.setText("Max");
        // A wrong answer sets the error "Wrong answer" on the answer field and starts nothing.
        launcher.onReset(null);
        assertEquals("Wrong answer", answer.getError().toString());
        // The trailing space is accepted, so the typed answer is trimmed before it is compared
        // with the stored "Rex".
        answer.setText("Rex ");
        launcher.onReset(null);
        Intent create = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CreateLockActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.hasExtra("from_forget"));
        // Leaving for the new lock is no failure: the user is not sent home over it.
        controller.pause().stop();
        assertFalse(sentHome(launcher));

        // The create screen is built with the launcher's own intent, so it sees the from_forget
        // extra.
        CreateLockActivity createLock = Robolectric.buildActivity(CreateLockActivity.class, create).setup().get();
        View root = createLock.findViewById(android.R.id.content);
        enter(root, "5678");
        enter(root, "5678");
        assertEquals("5678", settings.getPasscode());
        Intent main = shadowOf(createLock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is started with FLAG_ACTIVITY_NEW_TASK on this path.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void newPatternIsDrawnTwiceAndSaved() {
        savePasscodeLock();
        Intent intent = new Intent(app, CreateLockActivity.class).putExtra("lockmode", AppSettings.LockMode.PATTERN.getValue());
        CreateLockActivity activity = Robolectric.buildActivity(CreateLockActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);
        TextView title = (TextView) root.findViewById(R.id.pattern_lock_title);

        // Three dots are fewer than the minimum of 4, so the title asks for more and nothing moves
        // on.
        draw(root, 0, 1, 2);
        assertEquals(activity.getString(R.string.pattern_min_dot, 4), title.getText().toString());
        // A valid first drawing asks for the same drawing again before anything is saved.
        draw(root, 0, 3, 6, 7);
        assertEquals(activity.getString(R.string.pattern_redraw), title.getText().toString());
        draw(root, 0, 3, 6, 7);

        // Dots 0, 3, 6, 7 are cells (0,0), (1,0), (2,0), (2,1); the saved value is the SHA-1 form
        // of that list.
        assertEquals(LockPatternUtils.patternToSha1(Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0), Cell.of(2, 1))),
                settings.getPattern());
        assertEquals(AppSettings.LockMode.PATTERN, settings.getLockMode());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPatternConfirmMismatchSavesNothing() {
        Intent intent = new Intent(app, CreateLockActivity.class).putExtra("lockmode", AppSettings.LockMode.PATTERN.getValue());
        CreateLockActivity activity = Robolectric.buildActivity(CreateLockActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);
        draw(root, 0, 3, 6, 7);
        draw(root, 2, 5, 8, 7);
        assertEquals(activity.getString(R.string.pattern_retry),
                ((TextView) root.findViewById(R.id.pattern_lock_title)).getText().toString());
        // No lock is stored before this test, so a failed confirmation leaves both the pattern and
        // the mode empty.
        assertNull(settings.getPattern());
        assertEquals(AppSettings.LockMode.NONE, settings.getLockMode());
    }

    @Test
    public void newPasscodeReturnsResultOk() {
        Intent intent = new Intent(app, CreateLockActivity.class).putExtra("lockmode", AppSettings.LockMode.PASSWORD.getValue());
        CreateLockActivity activity = Robolectric.buildActivity(CreateLockActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);
        // Two matching entries save the passcode, set PASSWORD mode and return RESULT_OK.
        enter(root, "2468");
        enter(root, "2468");
        assertEquals("2468", settings.getPasscode());
        assertEquals(AppSettings.LockMode.PASSWORD, settings.getLockMode());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
