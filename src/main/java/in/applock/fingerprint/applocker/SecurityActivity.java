/*
 * Builds a settings screen with one titled section of three switches: random keypad, visible
 * pattern and vibration. Each switch is given its current value from AppSettings and a key string.
 */
package in.applock.fingerprint.applocker;

import android.os.Bundle;
import android.widget.LinearLayout;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.utils.UiTools;

/**
 * Lock screen options, saved under the fields that AppSettings reads them from.
 */
public class SecurityActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        LinearLayout root = (LinearLayout) findViewById(R.id.root_container);
        LinearLayout container = UiTools.addSettingsContainer(root, getLayoutInflater(), R.string.settings_security_title);
        // Values are read once here, so the switches show the state at the time the screen opens.
        AppSettings settings = AppSettings.getInstance();
        // The key strings must stay equal to the ones AppSettings reads, or a change here would
        // not reach its getters.
        UiTools.addSettingsItemSwitch(container, getLayoutInflater(), R.string.security_random_title,
                R.string.security_random_on, R.string.security_random_off, settings.isRandomPassword(), "random_keypad");
        UiTools.addSettingsItemSwitch(container, getLayoutInflater(), R.string.security_visible_title,
                R.string.security_visible_on, R.string.security_visible_off, settings.isPatternVisible(), "pattern_visible");
        UiTools.addSettingsItemSwitch(container, getLayoutInflater(), R.string.security_vibrate_title,
                R.string.security_vibrate_on, R.string.security_vibrate_off, settings.isPatternVibrate(), "vibrate");
    }
}
