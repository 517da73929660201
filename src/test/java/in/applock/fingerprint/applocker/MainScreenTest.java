/*
 * Exercises MainActivity and the screens it opens: the two-page pager with the app list and the
 * settings, the rating and exit dialogs on back, the app list's sections, search, refresh and
 * locking, the settings rows and what they save or broadcast, the privacy page, and the ad
 * banners. installApp registers fake launchable packages, and loadedApps waits for the adapter's
 * background load. settingsRow finds a clickable row by its visible title, and lastBroadcast picks
 * the newest broadcast with a given action. setUp stores a passcode lock of 1234 before each test.
 */
package in.applock.fingerprint.applocker;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import in.applock.fingerprint.applocker.utils.AppItem;
import in.applock.fingerprint.applocker.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 6, 7, 10 and 13: the main screen, the app list, the settings, the privacy page and ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        settings = AppSettings.getInstance();
        settings.savePasscode("1234");
        settings.saveLockStyleType(AppSettings.LockMode.PASSWORD);
    }

    /**
     * The label is set on both the application and its main activity, and a MAIN/LAUNCHER filter
     * makes the package appear in launcher queries.
     */
    private void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AppLockFragment.AppsAdapter loadedApps(MainActivity main) throws InterruptedException {
        AppLockFragment.AppsAdapter adapter = (AppLockFragment.AppsAdapter)
                ((RecyclerView) main.findViewById(R.id.app_recyler)).getAdapter();
        // Polls at most 200 times, 10 ms apart, about 2 s in all, while the adapter is still
        // loading. The main looper is idled each time so results posted from the loader land. The
        // adapter is returned even if loading has not ended.
        for (int i = 0; i < 200 && adapter.mIsLoading; i++) {
            Thread.sleep(10);
            idle();
        }
        return adapter;
    }

    private static List<String> packages(List<AppItem> items) {
        List<String> names = new ArrayList<>();
        for (AppItem item : items) {
            // Header rows count too: the package names give "header.new" for the top one and an
            // empty string for the other section headers.
            names.add(item.getpName());
        }
        return names;
    }

    /** Binds the adapter's row at position as the list does, and taps it. */
    private static void tapRow(RecyclerView.Adapter adapter, RecyclerView list, int position) {
        // The holder is created and bound directly, so the row's click works without laying out
        // the RecyclerView.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    /** The clickable settings row whose title is the given string. */
    private static View settingsRow(View view, String title) {
        // The title's TextView rarely has the listener itself, so the search climbs to the nearest
        // ancestor, or the view itself, that has one.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            return row;
        }
        // The search is depth-first in child order and returns the first match; it returns null
        // when no row has the title, which the fingerprint test relies on.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = settingsRow(((ViewGroup) view).getChildAt(i), title);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    private static View settingsRow(MainActivity main, int title) {
        return settingsRow(main.findViewById(R.id.root_container), main.getString(title));
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every match overwrites found, so the latest broadcast with the action wins, and null
            // means none was sent.
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private static RatingBar rate(int stars) {
        RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar);
        // Setting the rating fires the dialog's listener just as a user's tap would.
        bar.setRating(stars);
        return bar;
    }

    @Test
    public void mainShowsAppListAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Two pages: the app list first and the settings second.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.app_recyler).isShown());
        pager.setCurrentItem(1, false);
        idle();
        assertTrue(settingsRow(main, R.string.settings_enable_title).isShown());
    }

    @Test
    public void backAsksForRatingUntilRatedThenAsksToExit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
        // Two stars store a positive negTime, and a new MainActivity still asks for a rating on
        // back.
        rate(2);
        assertTrue(main.getSharedPreferences("recent", Context.MODE_PRIVATE).getLong("negTime", 0) > 0);
        ShadowDialog.getLatestDialog().dismiss();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        rate(1);
        assertTrue(again.getSharedPreferences("recent", Context.MODE_PRIVATE).getBoolean("rated", false));
        ShadowDialog.getLatestDialog().dismiss();

        // Rated: back asks before exiting; with no ad, No only closes the dialog and Yes exits.
        again.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog);
        // No only closes the exit dialog; the activity keeps running.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void highRatingOpensStoreAndExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        rate(5);
        assertTrue(main.getSharedPreferences("recent", Context.MODE_PRIVATE).getBoolean("rated", false));
        // Five stars mark the app as rated, open its store page and finish.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateAndShareRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingsRow(main, R.string.settings_rate_title).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog);
        // Opened from settings, the rating dialog hides its exit button.
        assertEquals(View.GONE, rate.findViewById(R.id.btn_exit).getVisibility());
        rate.dismiss();

        settingsRow(main, R.string.settings_share_title).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose text ends with the app's store id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void appListHasSectionsAndLockingATickedAppTellsTheWatcher() throws Exception {
        installApp("com.whatsapp", "WhatsApp");
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.zeta", "Zeta");
        settings.saveAppsList(Arrays.asList("com.example.zeta"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLockFragment.AppsAdapter adapter = loadedApps(main);
        // Important apps first, then the general ones with the locked ones ahead.
        assertEquals(Arrays.asList("header.new", "", "com.whatsapp", "", "com.example.zeta", "com.example.alpha"),
                packages(adapter.apps));
        assertEquals(main.getString(R.string.applist_general), main.getString(adapter.apps.get(3).getDesc()));

        // Row 5 is alpha; ticking it adds it to the saved list and broadcasts the new list to the
        // app's own package.
        tapRow(adapter, (RecyclerView) main.findViewById(R.id.app_recyler), 5);
        assertTrue(settings.getAppsList().containsAll(Arrays.asList("com.example.alpha", "com.example.zeta")));
        Intent updated = lastBroadcast("applock.watcher.APPLIST_UPDATED");
        assertEquals(app.getPackageName(), updated.getPackage());
        assertTrue(updated.getStringArrayListExtra("extra").contains("com.example.alpha"));
    }

    @Test
    public void pullToRefreshShowsProgressUntilTheReloadedListArrivesOnTheUiThread() throws Exception {
        installApp("com.example.alpha", "Alpha");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.app_recyler);
        AppLockFragment.AppsAdapter adapter = loadedApps(main);
        // One installed app gives 4 rows once the headers are included.
        assertEquals(4, adapter.getItemCount());
        adapter.reload();
        assertTrue(list.hasPendingAdapterUpdates());
        // The reload's result reaches the list only through the UI thread.
        Thread.sleep(200);
        assertEquals(1, adapter.getItemCount());
        // loadedApps idles the looper, which applies the reloaded list and brings back the 4 rows.
        assertEquals(4, loadedApps(main).getItemCount());
    }

    @Test
    public void searchFiltersByLabel() throws Exception {
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.calc", "Calculator");
        installApp("com.example.zeta", "Zeta");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLockFragment.AppsAdapter adapter = loadedApps(main);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // "AL" matches Alpha and Calculator whatever the case, leaving one header row and the two
        // apps.
        search.setQuery("AL", false);
        // Waits up to about 1 s for the filter to run, since its result lands only when the main
        // looper is idled.
        for (int i = 0; i < 100 && adapter.apps.size() > 3; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Arrays.asList("", "com.example.alpha", "com.example.calc"), packages(adapter.apps));
        search.setQuery("", false);
        for (int i = 0; i < 100 && adapter.apps.size() == 3; i++) {
            Thread.sleep(10);
            idle();
        }
        // Clearing the query brings back all three apps and their three header rows.
        assertEquals(6, adapter.apps.size());
    }

    @Test
    public void withoutUsageAccessATickAsksForItAndTheGrantLocks() throws Exception {
        installApp("com.example.alpha", "Alpha");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is denied, so ticking an app cannot lock it yet.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLockFragment.AppsAdapter adapter = loadedApps(main);
        tapRow(adapter, (RecyclerView) main.findViewById(R.id.app_recyler), 3);
        assertTrue(settings.getAppsList().isEmpty());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After access is granted and the looper runs, the app ticked earlier is locked.
        idle();
        assertEquals(Arrays.asList("com.example.alpha"), settings.getAppsList());
    }

    @Test
    public void enableSwitchIsSavedAndBroadcast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingsRow(main, R.string.settings_enable_title).performClick();
        // The row's click turns locking off, saves it, and sends false in the state broadcast.
        assertFalse(settings.isEnable());
        assertFalse(lastBroadcast("applock.watcher.APPLOCK_STATE_CHANGED").getBooleanExtra("extra", true));
    }

    @Test
    public void relockTimeIsSavedShownAndSentToTheWatcher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = settingsRow(main, R.string.settings_briefexit_title);
        row.performClick();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The last item is "until lock".
        items.performItemClick(null, 6, 0);
        assertEquals(301, settings.getRelock());
        assertEquals(-1, lastBroadcast("applock.watcher.APPLOCK_RELOCK_CHANGED").getIntExtra("extra", 0));
        assertEquals(main.getString(R.string.popup_time_until_lock), ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void relockLabelForEachSavedValue() {
        // Each saved value is paired with the label at the same index; 45 is not one of the
        // choices and shows the "none" label.
        int[] saved = {0, 15, 30, 60, 120, 300, 301, 45};
        int[] labels = {R.string.popup_time_none, R.string.popup_time_15, R.string.popup_time_30, R.string.popup_time_60,
                R.string.popup_time_120, R.string.popup_time_300, R.string.popup_time_until_lock, R.string.popup_time_none};
        for (int i = 0; i < saved.length; i++) {
            settings.saveRelock(saved[i]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View row = settingsRow(main, R.string.settings_briefexit_title);
            assertEquals(main.getString(labels[i]), ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        }
    }

    @Test
    public void unlockTypeOpensCreateLockForAResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingsRow(main, R.string.settings_unlock_title).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UnlockSettingActivity.class.getName(), intent.getComponent().getClassName());

        UnlockSettingActivity unlock = Robolectric.buildActivity(UnlockSettingActivity.class, intent).setup().get();
        View patternRow = settingsRow(unlock.findViewById(R.id.root_container), unlock.getString(R.string.lock_pattern));
        patternRow.performClick();
        // CreateLockActivity is started for a result, with lockmode set to PATTERN.
        Intent create = shadowOf(unlock).getNextStartedActivityForResult().intent;
        assertEquals(CreateLockActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(AppSettings.LockMode.PATTERN.getValue(), create.getIntExtra("lockmode", -1));
    }

    @Test
    public void securitySwitchesSaveWhatTheLockViewsRead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingsRow(main, R.string.settings_security_title).performClick();
        SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View root = security.findViewById(R.id.root_container);
        settingsRow(root, security.getString(R.string.security_random_title)).performClick();
        settingsRow(root, security.getString(R.string.security_visible_title)).performClick();
        settingsRow(root, security.getString(R.string.security_vibrate_title)).performClick();
        // Each click flips its switch, so random goes from false to true while visible and vibrate
        // go from true to false.
        assertTrue(settings.isRandomPassword());
        assertFalse(settings.isPatternVisible());
        assertFalse(settings.isPatternVibrate());
    }

    @Test
    public void fingerprintSwitchOnlyWithASensor() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a detected sensor the fingerprint row is not shown at all, so settingsRow
        // returns null.
        assertNull(settingsRow(main, R.string.settings_finger_title));

        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        MainActivity withSensor = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingsRow(withSensor, R.string.settings_finger_title).performClick();
        assertTrue(settings.isFinger());
    }

    @Test
    public void privacyRowShowsThePolicyPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingsRow(main, R.string.settings_privacy_title).performClick();
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy.htm", url);
        // Opening the asset throws if privacy.htm is absent, so the page the WebView loads must
        // exist.
        privacy.getAssets().open("privacy.htm").close();
    }

    @Test
    public void adsNeverShowAndTheScreensKeepWorking() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Robolectric.buildActivity(UnlockSettingActivity.class).setup();
        // The rotation's first try comes 5 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, main.findViewById(R.id.ad_banner_large).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.ad_banner_large).getVisibility());
        assertFalse(main.isFinishing());
        // No ad or other activity was started along the way.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
