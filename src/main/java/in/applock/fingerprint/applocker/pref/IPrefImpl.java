/*
 * Declares a package-private contract for a typed key-value store. It pairs a setter and a getter
 * for each of int, long, float, String and boolean, and each getter takes a default. It also
 * provides removal of a key and a check for whether a key exists.
 */
package in.applock.fingerprint.applocker.pref;

interface IPrefImpl
{

    /**
     * Int Preferences *
     */

    public void setPrefInt(String key, int value);

    /**
     * Each getter takes a caller-supplied default.
     */
    public int getPrefInt(String key, int defValue);

    /**
     * Long Preferences *
     */

    public void setPrefLong(String key, long value);

    public long getPrefLong(String key, long defValue);

    /**
     * Float Preferences *
     */

    public void setPrefFloat(String key, float value);

    public float getPrefFloat(String key, float defValue);

    /**
     * String Preferences *
     */

    public void setPrefString(String key, String value);

    public String getPrefString(String key, String defValue);

    /**
     * Boolean Preferences *
     */

    public void setPrefBoolean(String key, boolean value);

    public boolean getPrefBoolean(String key, boolean defValue);

    /**
     * Remove preference *
     */
    public void removePreference(String key);

    /**
     * Check key exists *
     */
    public boolean hasKey(String key);
}
