/*
 * Runs the package watcher service and the LockService overlay under Robolectric. Fake usage
 * events bring a package to the front, the watcher polls and starts LockService with a "show" or
 * "hide" intent, and the overlay that LockService adds to the window manager is then typed into.
 * setUp locks one package behind passcode 1234 and keeps shadows of the usage-stats and window
 * managers. front captures what the watcher started, runLock runs LockService with that intent and
 * returns its one window, and send delivers an in-app broadcast and drains the looper.
 */
package in.applock.fingerprint.applocker;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import in.applock.fingerprint.applocker.bia.DBTools;
import in.applock.fingerprint.applocker.bia.SnooperModel;
import in.applock.fingerprint.applocker.lockui.LockService;
import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.views.FPLockHelper;
import in.applock.fingerprint.applocker.watcher.BaseWatcher;
import in.applock.fingerprint.applocker.watcher.WatchPakageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the watcher (job 11) and the lock overlay LockService shows (job 12). */
@RunWith(RobolectricTestRunner.class)
public class LockOverlayTest {
    private static final String PKG = "com.example.mail";
    private static final String OTHER = "com.example.notes";
    /**
     * Indexed by digit value, so PAD[c - '0'] is the key for character c.
     */
    private static final int[] PAD = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
            R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7, R.id.passcode_btn8, R.id.passcode_btn9};

    private Application app;
    private AppSettings settings;
    private ShadowUsageStatsManager usage;
    private ShadowWindowManagerImpl windows;
    private LockService service;
    /**
     * Each fake event takes ++time, so every event is newer than the one before and is seen as the
     * latest move to the front.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        settings = AppSettings.getInstance();
        settings.savePasscode("1234");
        settings.saveLockStyleType(AppSettings.LockMode.PASSWORD);
        settings.saveAppsList(Arrays.asList(PKG));
        usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // The window shadow lists the views added, which is how the tests see the overlay appear
        // and go.
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    private void startWatcher() {
        // The watcher is created and given one start command, which begins its polling.
        Robolectric.buildService(WatchPakageService.class).create().startCommand(0, 0);
    }

    /** Brings pkg to the front and lets the watcher poll: what it sent LockService, or null. */
    private Intent front(String pkg) {
        // Earlier starts are cleared, so a null return means the watcher started nothing for this
        // change.
        shadowOf(app).clearStartedServices();
        usage.addEvent(pkg, ++time, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 300 ms of looper time lets the watcher's poll pick up the new event.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(app).getNextStartedService();
    }

    /** Runs LockService with its start intent: the overlay window it adds. */
    private View runLock(Intent start) {
        // Exactly one window must be added, or the assertion fails before the view is returned.
        service = Robolectric.buildService(LockService.class, start).create().startCommand(0, 1).get();
        assertEquals(1, windows.getViews().size());
        return windows.getViews().get(0);
    }

    private View lockForPkg() {
        // startLock only queues the service intent; runLock takes that intent and runs it.
        LockService.startLock(app, PKG, null);
        return runLock(shadowOf(app).getNextStartedService());
    }

    private void type(View lock, String code) {
        // Nothing is cleared first, so digits add to whatever the overlay already holds.
        for (char c : code.toCharArray())
            lock.findViewById(PAD[c - '0']).performClick();
    }

    private void send(Intent intent) {
        // The package is set so that only this app's receivers get the broadcast; idle then runs
        // them.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
    }

    // --- the jobs

    @Test
    public void lockedAppShowsOverlayAndRightCodeAllowsItForRelockTime() {
        // A relock time of 15 lets an unlocked app come back without the lock for 15 seconds.
        settings.saveRelock(15);
        startWatcher();
        Intent show = front(PKG);
        assertEquals("show", show.getAction());
        assertEquals(PKG, show.getStringExtra(LockService.PACKAGE_NAME));

        type(runLock(show), "1234");
        shadowOf(getMainLooper()).idle();
        // The right code removes the overlay window.
        assertTrue(windows.getViews().isEmpty());

        assertEquals("hide", front(OTHER).getAction());
        // Coming back within the relock time starts nothing, so front returns null.
        assertNull(front(PKG));
        // Once 15 seconds pass, the next return shows the lock again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        front(OTHER);
        assertEquals("show", front(PKG).getAction());
    }

    @Test
    public void fingerprintSuccessUnlocks() {
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        finger.setIsHardwareDetected(true);
        settings.saveBoolean("finger", true);
        lockForPkg();
        // With a sensor and the option on, the overlay also opens FingerPrintActivity.
        assertEquals(FingerPrintActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The authenticated broadcast closes the overlay and announces the package as unlocked.
        send(new Intent(FPLockHelper.ACTION_AUTHENTICATED));
        assertTrue(windows.getViews().isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent unlocked = sent.get(sent.size() - 1);
        assertEquals(BaseWatcher.ACTION_APP_UNLOCKED, unlocked.getAction());
        assertEquals(PKG, unlocked.getStringExtra(BaseWatcher.EXTRA));
    }

    // --- overlay rules

    @Test
    public void fourWrongCodesGoHomeCountKeptOverReloadSecondTakesPhoto() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera is registered so the failure that takes a photo has one to use.
        ShadowCamera.addCameraInfo(0, info);
        View lock = lockForPkg();
        // Each wrong code is cleared with a long press, so two full wrong entries count as two
        // failures.
        for (int i = 0; i < 2; i++) {
            type(lock, "5555");
            lock.findViewById(R.id.passcode_btn_clear).performLongClick();
        }
        List<SnooperModel> rows = new DBTools(app).getAllLookMyPrivates();
        // One row is recorded after the second failure, tied to the locked package.
        assertEquals(1, rows.size());
        assertEquals(PKG, rows.get(0).getPackageName());

        // A configuration change reloads the overlay without resetting the count, so the third
        // wrong code still leaves it up and the fourth removes it and goes home.
        service.onConfigurationChanged(app.getResources().getConfiguration());
        type(lock, "5555");
        lock.findViewById(R.id.passcode_btn_clear).performLongClick();
        assertEquals(1, windows.getViews().size());
        type(lock, "5555");
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void patternModeShowsThePattern() {
        settings.saveLockStyleType(AppSettings.LockMode.PATTERN);
        View lock = lockForPkg();
        assertNotNull(lock.findViewById(R.id.pattern_view));
        // In pattern mode the overlay has the pattern view and no keypad.
        assertNull(lock.findViewById(R.id.passcode_btn1));
    }

    // --- watcher rules

    @Test
    public void disabledLockShowsNothing() {
        startWatcher();
        // Once locking is turned off, even a locked package gets "hide".
        send(new Intent(BaseWatcher.ACTION_APPLOCK_STATE_CHANGED).putExtra(BaseWatcher.EXTRA, false));
        assertEquals("hide", front(PKG).getAction());
    }

    @Test
    public void unlockedPackageShowsNothing() {
        startWatcher();
        assertEquals("hide", front(OTHER).getAction());
    }

    @Test
    public void untilLockKeepsAppAllowedUntilScreenOff() {
        startWatcher();
        // A relock value of 301 is "until lock", so time alone never locks the app again.
        settings.saveRelock(301);
        assertEquals("show", front(PKG).getAction());
        send(new Intent(BaseWatcher.ACTION_APP_UNLOCKED).putExtra(BaseWatcher.EXTRA, PKG));
        front(OTHER);
        // 400 seconds pass, yet returning still starts nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(400));
        assertNull(front(PKG));

        // Screen off ends the allowance, so the next return shows the lock.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("show", front(PKG).getAction());
    }

    @Test
    public void appListUpdateChangesWhatIsLocked() {
        startWatcher();
        settings.saveAppsList(Arrays.asList(OTHER));
        // Saving the list reaches the watcher only once the looper runs.
        shadowOf(getMainLooper()).idle();
        assertEquals("hide", front(PKG).getAction());
        assertEquals("show", front(OTHER).getAction());
    }
}
