/*
 * Static helpers over named private SharedPreferences files. Each getter returns the stored value,
 * or the given default when the key is absent. Each setter and remove opens an edit and applies
 * it, so the change is in memory at once and is written to disk in the background.
 */
package in.applock.fingerprint.applocker.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes each value in the private SharedPreferences file of the given name.
 */
public class PrefAccessor
{
    /**
     * Fetched again on each call; Android caches the instance per file name within a process.
     */
    private static SharedPreferences get(Context context, String name)
    {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String defValue)
    {
        return get(context, name).getString(key, defValue);
    }

    /**
     * apply returns nothing, so a failed disk write is not reported to the caller.
     */
    public static void setString(Context context, String name, String key, String value)
    {
        get(context, name).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue)
    {
        return get(context, name).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String name, String key, boolean value)
    {
        get(context, name).edit().putBoolean(key, value).apply();
    }

    public static void setInt(Context context, String name, String key, int value)
    {
        get(context, name).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String name, String key, int defValue)
    {
        // Reading a key that was stored with another type throws ClassCastException.
        return get(context, name).getInt(key, defValue);
    }

    public static void setLong(Context context, String name, String key, long value)
    {
        get(context, name).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String name, String key, long defValue)
    {
        return get(context, name).getLong(key, defValue);
    }

    public static void remove(Context context, String name, String key)
    {
        get(context, name).edit().remove(key).apply();
    }
}
