/*
 * Receives whether usage access is granted, each time the watched setting changes.
 */
package in.applock.fingerprint.applocker.utils;

public interface IPermissionCallback {
    void onPermissionChange(boolean isGranted);
}
