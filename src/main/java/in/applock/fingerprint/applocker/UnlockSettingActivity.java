/*
 * Shows one section with two rows, password and pattern, whose text marks which lock mode
 * AppSettings currently holds. Tapping a row starts CreateLockActivity for a result, passing the
 * mode's integer under "lockmode". Whenever any result comes back, the labels are read again from
 * AppSettings, so they follow whatever mode is stored at that point.
 */
package in.applock.fingerprint.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.utils.UiTools;

/**
 * Picks the lock type: each row opens CreateLockActivity to set a new lock of that type.
 */
public class UnlockSettingActivity extends ParentActivity {

    /**
     * Kept as fields so showLockMode can relabel both rows after a result.
     */
    private TextView tvPassword;
    private TextView tvPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        LinearLayout root = (LinearLayout) findViewById(R.id.root_container);
        LinearLayout container = UiTools.addSettingsContainer(root, getLayoutInflater(), R.string.settings_unlock_title);
        tvPassword = UiTools.addSettingsItem(container, getLayoutInflater(), R.string.lock_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLock(AppSettings.LockMode.PASSWORD);
            }
        });
        tvPattern = UiTools.addSettingsItem(container, getLayoutInflater(), R.string.lock_pattern, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLock(AppSettings.LockMode.PATTERN);
            }
        });
        // Must come after both rows are added, since showLockMode uses both fields.
        showLockMode();
    }

    private void createLock(AppSettings.LockMode mode) {
        // The request code 1 is not checked in onActivityResult; any returning result refreshes
        // the labels.
        startActivityForResult(new Intent(this, CreateLockActivity.class).putExtra("lockmode", mode.getValue()), 1);
    }

    private void showLockMode() {
        AppSettings.LockMode mode = AppSettings.getInstance().getLockMode();
        // Example: with PATTERN stored, the password row shows lock_change and the pattern row
        // lock_in_use; a mode that is neither gives lock_change on both.
        tvPassword.setText(mode == AppSettings.LockMode.PASSWORD ? R.string.lock_in_use : R.string.lock_change);
        tvPattern.setText(mode == AppSettings.LockMode.PATTERN ? R.string.lock_in_use : R.string.lock_change);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on cancel as well as on success, because it only re-reads the stored mode.
        showLockMode();
    }
}
