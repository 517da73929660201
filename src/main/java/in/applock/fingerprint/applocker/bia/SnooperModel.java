/*
 * Holds one break-in entry as plain fields with getters and setters. It is Serializable, so it can
 * be put in a Bundle or an Intent extra.
 */
package in.applock.fingerprint.applocker.bia;

import java.io.Serializable;

/**
 * One break-in entry: who was locked (package, activity), how the wrong attempt was made (pass
 * type), when, and where its photo is stored.
 */
public class SnooperModel implements Serializable {
    /**
     * Zero until insertSnooper or a query sets it; a failed insert leaves -1.
     */
    private long id;
    /**
     * LockLayout sets this from System.currentTimeMillis; DBTools sorts on it.
     */
    private long time;
    private String packageName;
    private String activity;
    /**
     * LockLayout stores the lock mode value here, or 2 for a fingerprint failure.
     */
    private int passType;
    private String picPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int getPassType() {
        return passType;
    }

    public void setPassType(int passType) {
        this.passType = passType;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
