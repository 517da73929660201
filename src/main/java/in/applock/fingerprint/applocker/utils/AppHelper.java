/*
 * Builds the list of apps offered for locking, through an eagerly created singleton. loadAppsList
 * collects launcher activities plus the package installer and system UI. It marks each item locked
 * when AppSettings lists its package and important when its package is in apps, then sorts the
 * items and inserts section header items. getSortedApps re-sorts an existing list and inserts
 * headers again.
 */
package in.applock.fingerprint.applocker.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import in.applock.fingerprint.applocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppHelper {

    /**
     * Created when the class loads; the private constructor prevents other instances.
     */
    private static AppHelper _instance = new AppHelper();
    /**
     * Packages treated as important by checkImportance; their items sort first under the advance
     * header.
     */
    public static String[] apps = new String[]{
            "com.jb.gosms", // GO SMS
            "com.viber.voip", // Viber
            "kik.android", // Kik
            "com.tencent.mm", // Wechat
            "com.whatsapp", // Whatsapp
            "com.tencent.mtt",
            "com.tencent.mobileqq", // Mobile QQ
            "jp.naver.line.android", // Line
            "com.instagram.android", // instagram
            "com.facebook.orca", // messenger
            "com.facebook.katana", // facebook

            // mobile
            "com.android.mms", "com.android.settings", "com.android.vending", "com.sec.android.gallery3d",
            "com.android.gallery3d", "com.android.contacts", "com.cooliris.media", "com.android.phone",
            "com.android.packageinstaller", "com.google.android.packageinstaller",

            // third party apps
            "com.sgiggle.production", "com.snapchat.android", "com.mico", "com.unearby.sayhi", "com.unii.fling",
            "com.nimbuzz", "com.futurebits.instamessage.free", "com.askfm", "com.tumblr", "com.jnj.mocospace.android",
            "co.vine.android", "com.quoord.tapatalkpro.activity", "com.jaumo", "in.veems", "com.gogii.textplus",
            "com.waplog.social",

    };

    private AppHelper() {
    }

    public static AppHelper getInstance() {
        return _instance;
    }

    /**
     * Returns an empty string when the package is missing or its label cannot be loaded, since
     * every exception is swallowed.
     */
    public String getAppName(Context context, String pname) {
        String appName = "";

        try {
            ApplicationInfo p = context.getPackageManager().getApplicationInfo(pname, PackageManager.GET_META_DATA);
            appName = p.loadLabel(context.getPackageManager()).toString();
        } catch (Exception ignore) {
        }
        return appName;

    }

    public List<AppItem> loadAppsList(Context context) {

        List<AppItem> mOtherAppList = new ArrayList<AppItem>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Only activities with a launcher entry are listed, and a package with several such
        // activities yields several items.
        List<ResolveInfo> mApps = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        List<String> mLockedApps = AppSettings.getInstance().getAppsList();
        for (int i = 0; i < mApps.size(); i++) {
            ResolveInfo res = mApps.get(i);
            // Locked state is matched by package name, so all activities of one package share it.
            boolean bChecked = mLockedApps.contains(res.activityInfo.packageName);
            boolean isSysApp = false;
            try {
                ApplicationInfo p = context.getPackageManager().getApplicationInfo(res.activityInfo.packageName,
                        PackageManager.GET_META_DATA);
                // get bool flag whether is Sys App
                isSysApp = (p.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // This app itself is skipped; if the lookup fails, the item is still added with
                // isSysApp false.
                if (p.packageName.equals(context.getPackageName()))
                    continue;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mOtherAppList.add(new AppItem(res.activityInfo.loadLabel(context.getPackageManager()).toString(),
                    res.activityInfo.name, res.activityInfo.packageName, bChecked,
                    checkImportance(res.activityInfo.packageName), isSysApp));
        }

        // The installer is added explicitly and always marked important; the second package name
        // is tried only when the first is not installed. ApplicationInfo.name is the application
        // class name, not an activity.
        try {
            boolean bChecked = mLockedApps.contains("com.android.packageinstaller");
            ApplicationInfo res_infoo = context.getPackageManager().getApplicationInfo("com.android.packageinstaller",
                    0);
            mOtherAppList.add(new AppItem(res_infoo.loadLabel(context.getPackageManager()).toString(),
                    res_infoo.name, res_infoo.packageName, bChecked, true,
                    (res_infoo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        } catch (PackageManager.NameNotFoundException e) {
            try {
                boolean bChecked = mLockedApps.contains("com.google.android.packageinstaller");
                ApplicationInfo res_infoo = context.getPackageManager().getApplicationInfo(
                        "com.google.android.packageinstaller", 0);
                mOtherAppList.add(new AppItem(res_infoo.loadLabel(context.getPackageManager()).toString(),
                        res_infoo.name, res_infoo.packageName, bChecked, true,
                        (res_infoo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
            } catch (PackageManager.NameNotFoundException ee) {
            }
        }

        try {
            boolean bChecked = mLockedApps.contains("com.android.systemui");
            ApplicationInfo res_info = context.getPackageManager().getApplicationInfo("com.android.systemui", 0);
            // System UI is added only on Honeycomb or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mOtherAppList.add(new AppItem(res_info.loadLabel(context.getPackageManager()).toString(),
                        res_info.name, res_info.packageName, bChecked, true,
                        (res_info.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Collections.sort(mOtherAppList, mComparator);

        // The list starts with an empty item and the advance header, and the general header is
        // added once, before the first non-important item; sorted [A*, B*, C], where * marks
        // important, becomes [empty, advance, A*, B*, general, C].
        List<AppItem> tempItemList = new ArrayList<AppItem>();
        tempItemList.add(new AppItem());
        tempItemList.add(new AppItem(R.string.applist_advance));
        boolean headerImp = true;
        for (AppItem temp : mOtherAppList) {

            if (temp.isImportant()) {
                tempItemList.add(temp);
                continue;
            }

            if (headerImp)// general header
            {
                tempItemList.add(new AppItem(R.string.applist_general));
                headerImp = false;
            }

            tempItemList.add(temp);
        }

        return tempItemList;

    }

    /**
     * Important items come before the rest; among non-important items, checked come before
     * unchecked; ties, and all pairs of important items, fall back to a lower-case label
     * comparison in the default locale, so important Zed and Apps order as Apps, Zed regardless of
     * checked state.
     */
    private static Comparator<AppItem> mComparator = new Comparator<AppItem>() {
        public int compare(AppItem a1, AppItem a2) {

            int n = 0;

            if (a1.isImportant() && !a2.isImportant())
                n = -1;
            else if (!a1.isImportant() && a2.isImportant())
                n = 1;
            else if ((!a1.isImportant() && !a2.isImportant()) && (a1.isChecked() && !a2.isChecked()))
                n = -1;
            else if ((!a1.isImportant() && !a2.isImportant()) && (!a1.isChecked() && a2.isChecked()))
                n = 1;

            else
                n = a1.label.toLowerCase(Locale.getDefault()).compareTo(a2.label.toLowerCase(Locale.getDefault()));

            return n;

        }
    };

    /**
     * Sorts the caller's list in place, then adds each header only if its group has items and adds
     * no leading empty item; [C, A*] becomes [advance, A*, general, C].
     */
    public List<AppItem> getSortedApps(List<AppItem> mAppList) {

        Collections.sort(mAppList, mComparator);

        List<AppItem> tempItemList = new ArrayList<AppItem>();

        boolean headerImp = true;
        boolean headerGen = true;
        for (AppItem temp : mAppList) {

            if (temp.isImportant()) {
                if (headerImp) {// advance header
                    headerImp = false;
                    tempItemList.add(new AppItem(R.string.applist_advance));
                }
                tempItemList.add(temp);
                continue;
            }

            if (headerGen)// general header
            {
                tempItemList.add(new AppItem(R.string.applist_general));
                headerGen = false;
            }

            tempItemList.add(temp);

        }
        return tempItemList;

    }

    /**
     * True when pkg is in apps, which already contains the three packages named here; a null pkg
     * gives false.
     */
    private boolean checkImportance(String pkg) {

        return "com.android.vending".equals(pkg) || "com.android.settings".equals(pkg)
                || "com.whatsapp".equals(pkg) || Arrays.asList(apps).contains(pkg);

    }

}
