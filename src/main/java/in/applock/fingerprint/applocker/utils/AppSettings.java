/*
 * Stores the lock's settings as typed values in a DPreference named "settings". They are reached
 * through a process-wide instance, and getInstance returns null until init has set it. Most
 * getters pair with a saver that uses the same key, so a key missing from storage reads as the
 * getter's default. The relock time and the locked-app list are also pushed to the watcher, by a
 * broadcast limited to this package, each time they are saved; other settings are only stored.
 */
package in.applock.fingerprint.applocker.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.TextUtils;

import in.applock.fingerprint.applocker.pref.DPreference;
import in.applock.fingerprint.applocker.watcher.BaseWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The app's settings, kept in the "settings" preferences through DPreference.
 */
public class AppSettings {

    /**
     * Set only by init; null until the first init call.
     */
    private static AppSettings sInstance;
    private final Context mContext;
    private final DPreference mPreference;

    /**
     * Each mode keeps an int code, and that code, not the ordinal, is what lock_mode stores.
     */
    public enum LockMode {
        NONE(-1), PASSWORD(0), PATTERN(1);

        private final int value;

        LockMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public AppSettings(Context context) {
        mContext = context;
        mPreference = new DPreference(context, "settings");
    }

    /**
     * Callers pass the application context, so one instance serves the whole process.
     */
    public static void init(Context context) {
        // A new instance is made on first use or when a different Context is passed; passing the
        // same Context keeps the existing instance and its DPreference.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new AppSettings(context);
        }
    }

    public static AppSettings getInstance() {
        return sInstance;
    }

    /**
     * Android 6.0 or later with fingerprint hardware.
     */
    public static boolean hasFinger(Context context) {
        // FingerprintManager exists only from API 23, so older devices report no fingerprint
        // without touching the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected();
    }

    /**
     * Linear search over the three codes; any unknown stored value, for example 5, maps to NONE.
     */
    public static LockMode parseLockMode(int value) {
        for (LockMode mode : LockMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return LockMode.NONE;
    }

    /**
     * The watcher's relock time: "until lock" (saved as 301) becomes -1, other values stay.
     */
    public static int toRelockTime(int saved) {
        // Only values above 300 change: 301 gives -1, while 0 or 300 pass through unchanged.
        return saved > 300 ? -1 : saved;
    }

    public boolean getBoolean(String field, boolean defValue) {
        return mPreference.getBoolean(field, defValue);
    }

    public void saveBoolean(String field, boolean value) {
        mPreference.putBoolean(field, value);
    }

    /**
     * Defaults to true, so locking is on until the user turns it off.
     */
    public boolean isEnable() {
        return getBoolean("enable", true);
    }

    public boolean isFinger() {
        return getBoolean("finger", false);
    }

    public boolean isRandomPassword() {
        return getBoolean("random_keypad", false);
    }

    public boolean isPatternVisible() {
        return getBoolean("pattern_visible", true);
    }

    public boolean isPatternVibrate() {
        return getBoolean("vibrate", true);
    }

    public boolean getAutoRecordPic() {
        return getBoolean("auto_record_pic", true);
    }

    public void saveAutoRecordPic(boolean value) {
        saveBoolean("auto_record_pic", value);
    }

    public int getRelock() {
        return mPreference.getInt("relock", 0);
    }

    public void saveRelock(int value) {
        mPreference.putInt("relock", value);
        // The broadcast carries the converted time, so a saved 301 reaches the watcher as -1;
        // setPackage keeps the broadcast inside this app.
        mContext.sendBroadcast(new Intent(BaseWatcher.ACTION_APPLOCK_RELOCK_CHANGED)
                .putExtra(BaseWatcher.EXTRA, toRelockTime(value)).setPackage(mContext.getPackageName()));
    }

    public LockMode getLockMode() {
        // With no saved mode, the default read is NONE's code -1, which parses back to NONE.
        return parseLockMode(mPreference.getInt("lock_mode", LockMode.NONE.getValue()));
    }

    public void saveLockStyleType(LockMode mode) {
        mPreference.putInt("lock_mode", mode.getValue());
    }

    public String getPasscode() {
        // Null means no passcode has been saved.
        return mPreference.getString("passcode", null);
    }

    public void savePasscode(String passcode) {
        mPreference.putString("passcode", passcode);
    }

    public String getPattern() {
        return mPreference.getString("pattern", null);
    }

    public void savePattern(String pattern) {
        mPreference.putString("pattern", pattern);
    }

    public int getThemeColor() {
        return mPreference.getInt("theme_color", 0xffffffff);
    }

    public void saveThemeColor(int color) {
        mPreference.putInt("theme_color", color);
    }

    /**
     * The user's wallpaper file, or null when none has been set.
     */
    public File getWallaper() {
        File file = new File(mContext.getFilesDir(), "wallpaper");
        // The file's existence is the only sign that a wallpaper was set.
        return file.exists() ? file : null;
    }

    public int getIsNewSnooper() {
        return mPreference.getInt("new_snooper", 0);
    }

    public void addSnooper() {
        // Read then write, so two calls raise the count by two; clearSnoopers puts it back to 0.
        mPreference.putInt("new_snooper", getIsNewSnooper() + 1);
    }

    public void clearSnoopers() {
        mPreference.putInt("new_snooper", 0);
    }

    public List<String> getAppsList() {
        String apps = mPreference.getString("apps", "");
        // An unset value gives an empty list rather than a list with one empty entry; otherwise
        // "a,b" becomes the mutable list [a, b].
        return apps.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(apps.split(",")));
    }

    /**
     * Saves the locked packages and hands the new list to the watcher.
     */
    public void saveAppsList(Collection<String> apps) {
        // Stored as one comma-joined string, which getAppsList splits again; an empty collection
        // is stored as "" and read back as an empty list.
        mPreference.putString("apps", TextUtils.join(",", apps));
        // The watcher receives the full list as an ArrayList copy in the same broadcast, so it
        // need not read the preference.
        mContext.sendBroadcast(new Intent(BaseWatcher.ACTION_APPLIST_UPDATED)
                .putStringArrayListExtra(BaseWatcher.EXTRA, new ArrayList<>(apps)).setPackage(mContext.getPackageName()));
    }

    public String getQuestion() {
        return mPreference.getString("question", null);
    }

    public void saveQuestion(String question) {
        mPreference.putString("question", question);
    }

    public String getUserAnswer() {
        return mPreference.getString("answer", null);
    }

    public void saveUserAnswer(String answer) {
        mPreference.putString("answer", answer);
    }
}
