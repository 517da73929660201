/*
 * Runs the verification flow inherited from VerifyActivity. On success it starts
 * WatchPakageService, broadcasts an unlock for this app's own package and opens MainActivity. On
 * failure it sends the user to the home screen, and in both cases this activity finishes.
 */
package in.applock.fingerprint.applocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.applock.fingerprint.applocker.watcher.WatchPakageService;

public class LauncherActivity extends VerifyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSuccess() {
        // start service
        startService(new Intent(this, WatchPakageService.class));
        // The broadcast is limited to this package and carries its own package name under "extra".
        Intent unlockIntent = new Intent().setAction("applock.watcher.APP_UNLOCKED").
                putExtra("extra", getPackageName()).setPackage(getPackageName());
        sendBroadcast(unlockIntent);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    @Override
    protected void onError() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected Activity myActivity() {
        return this;
    }


}
