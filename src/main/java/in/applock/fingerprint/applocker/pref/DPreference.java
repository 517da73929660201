/*
 * Wraps one named private SharedPreferences file together with PrefAccessor. Strings and booleans
 * are written to both stores. Reads take the local value and pass it to PrefAccessor in the slot
 * that getInt uses for its default. Ints, longs and removals go through PrefAccessor only.
 */
package in.applock.fingerprint.applocker.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class DPreference
{
    private SharedPreferences mPreferences;
    final Context mContext;
    final String mName;

    public DPreference(Context context, String name)
    {
        this.mContext = context;
        this.mName = name;

        // MODE_PRIVATE keeps the file readable only by this app.
        this.mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * String Preferences *
     */

    public String getString(String key, String defValue)
    {
        String value = mPreferences.getString(key, defValue);

        // The local value is passed in the default slot, so the result comes from PrefAccessor
        // with the local copy as fallback.
        return PrefAccessor.getString(mContext, mName, key, value);
    }

    public void putString(String key, String value)
    {
        PrefAccessor.setString(mContext, mName, key, value);

        // apply() writes the local copy asynchronously, after the accessor write.
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * Boolean Preferences *
     */

    public boolean getBoolean(String key, boolean defValue)
    {
        boolean value = mPreferences.getBoolean(key, defValue);

        return PrefAccessor.getBoolean(mContext, mName, key, value);
    }

    public void putBoolean(String key, boolean value)
    {
        PrefAccessor.setBoolean(mContext, mName, key, value);

        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Int Preferences *
     */

    public void putInt(String key, int value)
    {
        // Ints are not written to the local file, so getInt never consults mPreferences.
        PrefAccessor.setInt(mContext, mName, key, value);
    }

    public int getInt(String key, int defValue)
    {
        return PrefAccessor.getInt(mContext, mName, key, defValue);
    }

    /**
     * Long Preferences *
     */

    public void putLong(String key, long value)
    {
        PrefAccessor.setLong(mContext, mName, key, value);
    }

    public long getLong(String key, long defValue)
    {
        return PrefAccessor.getLong(mContext, mName, key, defValue);
    }

    public void removePreference(String key)
    {
        // Only the accessor entry is removed; local copies of strings or booleans kept in
        // mPreferences remain.
        PrefAccessor.remove(mContext, mName, key);
    }

}
