/*
 * Robolectric tests of the break-in alert flow. They cover wrong codes on the launcher's passcode
 * pad, with the front-camera photo switch on or off, and the intruder list screen showing,
 * deleting and clearing stored entries. AppSettings is initialised on the test application before
 * each test, and entries are stored through DBTools. The list screen loads entries in the
 * background, so the tests poll the main looper until the adapter has finished loading.
 */
package in.applock.fingerprint.applocker;

import android.app.Application;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import in.applock.fingerprint.applocker.bia.DBTools;
import in.applock.fingerprint.applocker.bia.SnooperModel;
import in.applock.fingerprint.applocker.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreakInAlertTest {
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets settings bound to the current test application.
        AppSettings.init(app);
        settings = AppSettings.getInstance();
    }

    /** Two wrong codes on the launch pad: the second takes a front-camera photo if the switch is on. */
    private List<SnooperModel> twoWrongCodes(boolean autoCapture) {
        settings.savePasscode("1234");
        settings.saveLockStyleType(AppSettings.LockMode.PASSWORD);
        settings.saveAutoRecordPic(autoCapture);
        // Camera 0 faces back and camera 1 faces front, so the opened camera id shows which camera
        // was used.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Each attempt taps 5 four times, giving 5555 against the saved 1234, and a long click on
        // clear empties the pad for the next attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            for (int i = 0; i < 4; i++)
                activity.findViewById(R.id.passcode_btn5).performClick();
            activity.findViewById(R.id.passcode_btn_clear).performLongClick();
        }
        return new DBTools(app).getAllLookMyPrivates();
    }

    @Test
    public void secondWrongCodeTakesIntruderPhoto() {
        List<SnooperModel> rows = twoWrongCodes(true);
        // Only the second wrong attempt stores a photo, so two attempts leave exactly one row,
        // taken with camera 1.
        assertEquals(1, rows.size());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(app.getPackageName(), rows.get(0).getPackageName());
        assertEquals(AppSettings.LockMode.PASSWORD.getValue(), rows.get(0).getPassType());
        assertTrue(new File(rows.get(0).getPicPath()).exists());
        // The new-intruder count rises once, along with the stored row.
        assertEquals(1, settings.getIsNewSnooper());
    }

    @Test
    public void noPhotoWithAutoCaptureOff() {
        // With the switch off, nothing is stored and the count stays 0.
        assertEquals(0, twoWrongCodes(false).size());
        assertEquals(0, settings.getIsNewSnooper());
    }

    /** Stores count entries of this app, one second apart, each with a photo file. */
    private DBTools insert(int count) throws Exception {
        DBTools db = new DBTools(app);
        for (int i = 0; i < count; i++) {
            SnooperModel s = new SnooperModel();
            // With count 3 the times are 0, 1000 and 2000, so the entry with index 2 is the
            // newest.
            s.setTime(1000L * i);
            s.setPackageName(app.getPackageName());
            s.setActivity("LauncherActivity");
            File pic = new File(app.getFilesDir(), "pic" + i + ".jpg");
            pic.createNewFile();
            s.setPicPath(pic.getPath());
            db.insertSnooper(s);
        }
        return db;
    }

    private static BreakInAlertActivity.SnooperAdapter loaded(RecyclerView list) throws InterruptedException {
        BreakInAlertActivity.SnooperAdapter adapter = (BreakInAlertActivity.SnooperAdapter) list.getAdapter();
        // Waits at most about a second, in up to 100 rounds of 10 ms, each running posted
        // main-thread work, until the adapter stops loading.
        for (int i = 0; i < 100 && adapter.isLoading; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return adapter;
    }

    @Test
    public void listDeleteOneAndCleanAll() throws Exception {
        DBTools db = insert(3);
        settings.addSnooper();
        BreakInAlertActivity activity = Robolectric.buildActivity(BreakInAlertActivity.class).setup().get();
        // Opening the list screen resets the new-intruder count that addSnooper raised.
        assertEquals(0, settings.getIsNewSnooper());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerBreakIn);
        BreakInAlertActivity.SnooperAdapter adapter = loaded(list);
        // Three entries give four items, and the first stored entry in the adapter is the newest
        // one.
        assertEquals(4, adapter.getItemCount());
        assertEquals(2000L, adapter.snoopers.get(0).getTime());

        // tap opens the full view; the overflow's Delete removes the newest entry and its photo
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        row.itemView.performClick();
        shadowOf(getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("view_intruder"));
        row.itemView.findViewById(R.id.popup_menu_more).performClick();
        shadowOf(getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The first popup item removes the row, the database entry and pic2.jpg, the newest
        // entry's photo.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, db.getAllLookMyPrivates().size());
        assertFalse(new File(app.getFilesDir(), "pic2.jpg").exists());

        // The clean action empties the list, the table and the remaining photo files; pic0.jpg is
        // checked.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clean));
        assertEquals(0, adapter.getCount());
        assertEquals(0, db.getAllLookMyPrivates().size());
        assertFalse(new File(app.getFilesDir(), "pic0.jpg").exists());
    }

    @Test
    public void entriesReachTheListOnTheUiThreadAndTheDetailSurvivesRotation() throws Exception {
        insert(1);
        ActivityController<BreakInAlertActivity> controller = Robolectric.buildActivity(BreakInAlertActivity.class).create();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recyclerBreakIn);
        BreakInAlertActivity.SnooperAdapter adapter = (BreakInAlertActivity.SnooperAdapter) list.getAdapter();
        // The entries reach the list only with the load's result on the UI thread.
        for (int i = 0; i < 100 && shadowOf(getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        // A result that has already been posted has not run yet, so the count is still 0.
        assertEquals(0, adapter.getCount());
        controller.start().resume().visible();
        loaded(list);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        // Recreating the activity checks that the detail dialog opened by the tap is restored
        // under its tag with its title filled.
        controller.recreate();
        DialogFragment detail = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("view_intruder");
        assertTrue(((TextView) detail.getDialog().findViewById(R.id.title)).getText().length() > 0);
    }
}
