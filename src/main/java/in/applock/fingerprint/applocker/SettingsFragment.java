/*
 * Settings screen built in code: three groups (general, security, more) are added to the root
 * container through UiTools. Each row is either a switch tied to an AppSettings key or a clickable
 * item whose returned TextView shows the current value. The relock delay row opens a popup whose
 * choice is saved to AppSettings and shown at once. The lock type row reflects the mode only when
 * the view is created. Other rows open activities or cast getActivity() to MainActivity to rate or
 * share, so those clicks need MainActivity as the host.
 */
package in.applock.fingerprint.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.utils.UiTools;

public class SettingsFragment extends Fragment {
    private LinearLayout mRootContainer;
    private TextView briefTime;
    private TextView lockType;

    /**
     * Returns a new fragment on each call, not a shared instance.
     */
    public static SettingsFragment getInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mRootContainer = (LinearLayout) view.findViewById(R.id.root_container);

        LinearLayout container1 = UiTools.addSettingsContainer(mRootContainer, inflater, R.string.settings_general);
        boolean enable = AppSettings.getInstance().isEnable();
        // Switch rows pass a preference key ("enable", "finger") and the current value to UiTools.
        UiTools.addSettingsItemSwitch(container1, inflater, R.string.settings_enable_title, R.string.settings_enable_subtitle_on, R.string.settings_enable_subtitle_off, enable, "enable");
        briefTime = UiTools.addSettingsItem(container1, inflater, R.string.settings_briefexit_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelLockPopup(v);
            }
        });
        // Maps the stored seconds to a label; for example, 60 gives popup_time_60.
        briefTime.setText(getRelockValue(AppSettings.getInstance().getRelock()));

        LinearLayout container2 = UiTools.addSettingsContainer(mRootContainer, inflater, R.string.settings_security);
        lockType = UiTools.addSettingsItem(container2, inflater, R.string.settings_unlock_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UnlockSettingActivity.class));
            }
        });
        // Set only here, so it shows the lock mode as of view creation.
        if (lockType != null) {
            lockType.setText(getString(R.string.settings_unlock_subtitle, getString(getLockTypeString())));
        }
        UiTools.addSettingsItem(container2, inflater, R.string.settings_security_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SecurityActivity.class));
            }
        }).setText(R.string.settings_security_subtitle);
        // The fingerprint switch is added only when AppSettings.hasFinger returns true for this
        // activity.
        if (AppSettings.hasFinger(getActivity())) {
            boolean enablefinger = AppSettings.getInstance().isFinger();
            UiTools.addSettingsItemSwitch(container2,
                    inflater,
                    R.string.settings_finger_title,
                    R.string.settings_finger_subtitle_on,
                    R.string.settings_finger_subtitle_off,
                    enablefinger,
                    "finger");
        }

        LinearLayout container3 = UiTools.addSettingsContainer(mRootContainer, inflater, R.string.settings_more);
        UiTools.addSettingsItem(container3, inflater, R.string.settings_privacy_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
            }
        }).setText(R.string.settings_privacy_subtitle);

        UiTools.addSettingsItem(container3, inflater, R.string.settings_rate_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startRateApp();
            }
        }).setText(R.string.settings_rate_subtitle);

        UiTools.addSettingsItem(container3, inflater, R.string.settings_share_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startShareApp();
            }
        }).setText(R.string.settings_share_subtitle);
        return view;
    }

    public int getLockTypeString() {
        AppSettings.LockMode value = AppSettings.getInstance().getLockMode();
        // Any mode other than PATTERN is labelled as password.
        return value == AppSettings.LockMode.PATTERN ? R.string.lock_pattern : R.string.lock_password;
    }

    private int getRelockValue(int value) {
        // Only exact values get their own label: 15, 30, 60, 120 and 300. Anything above 300 means
        // until lock, and everything else, including 0, 45 or negatives, shows none. Example: 301
        // from the popup gives popup_time_until_lock.
        return value == 15 ? R.string.popup_time_15 :
                value == 30 ? R.string.popup_time_30 :
                        value == 60 ? R.string.popup_time_60 :
                                value == 120 ? R.string.popup_time_120 :
                                        value == 300 ? R.string.popup_time_300 :
                                                value > 300 ? R.string.popup_time_until_lock :
                                                        R.string.popup_time_none;
    }

    public void showRelLockPopup(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor, Gravity.RIGHT);
        popupMenu.getMenu().clear();
        // The arguments are group, id, order and title. The order argument doubles as the value
        // saved, and because the menu sorts items by order they appear in ascending time.
        popupMenu.getMenu().add(1, 1, 1, R.string.popup_time_none);
        popupMenu.getMenu().add(1, 2, 15, R.string.popup_time_15);
        popupMenu.getMenu().add(1, 3, 30, R.string.popup_time_30);
        popupMenu.getMenu().add(1, 4, 60, R.string.popup_time_60);
        popupMenu.getMenu().add(1, 5, 120, R.string.popup_time_120);
        popupMenu.getMenu().add(1, 6, 300, R.string.popup_time_300);
        popupMenu.getMenu().add(1, 7, 301, R.string.popup_time_until_lock);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // the item's order holds the relock time in seconds
                int value = item.getOrder();
                // Order 1 marks "none" and becomes 0, which getRelockValue maps back to
                // popup_time_none; 301 lands in the above-300 until-lock case.
                if (value == 1) value = 0;
                AppSettings.getInstance().saveRelock(value);
                briefTime.setText(getRelockValue(value));
                return true;
            }
        });
        popupMenu.show();
    }
}
