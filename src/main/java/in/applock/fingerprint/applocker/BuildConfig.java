package in.applock.fingerprint.applocker;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
