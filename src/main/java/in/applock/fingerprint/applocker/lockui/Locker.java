package in.applock.fingerprint.applocker.lockui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Callbacks from the lock UI to the object that hosts it. LockService implements them.
 */
public interface Locker
{
    /**
     * Called when unlocking succeeded; hides the locker.
     * 
     * @param args
     */
    public void onSuccess(Bundle args);

    /**
     * Called when unlocking failed; hides the locker.
     */
    public void onFailed();

    /**
     * Reload locker.
     * @param args
     * @param mode
     * @param orientation
     * @param failedAttempts
     */
    public void onReload(Bundle args, int mode, int orientation, int failedAttempts);

    public void onConfigurationChanged(Configuration newConfig);
    

    public void resetMode();

    /**
     * @return the context
     */
    public Context getContext();
}
