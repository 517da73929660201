/*
 * Builds settings screens in code by inflating section and row layouts and adding them to a
 * caller's LinearLayout. A caller first adds a section with addSettingsContainer and then passes
 * the returned inner container to the item methods. Switch rows keep a named boolean in
 * AppSettings: they show its stored value, save every change and swap their subtitle between on
 * and off texts. Changing the "enable" field also sends a broadcast that carries the new state.
 */
package in.applock.fingerprint.applocker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.applock.fingerprint.applocker.R;

@SuppressLint("InflateParams")
public class UiTools {
    /**
     * Inflates a titled section, appends it to mRoot and returns its inner container, which is
     * where the section's rows belong.
     */
    public static LinearLayout addSettingsContainer(LinearLayout mRoot, LayoutInflater mInflater, int resId) {

        View v = mInflater.inflate(R.layout.include_setting_root, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.container_title);
        tvTitle.setText(resId);
        mRoot.addView(v);
        LinearLayout mContainer = (LinearLayout) v.findViewById(R.id.lin_container);
        return mContainer;

    }

    public static LinearLayout addSettingsContainer(LinearLayout mRoot, LayoutInflater mInflater, String title) {

        View v = mInflater.inflate(R.layout.include_setting_root, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.container_title);
        tvTitle.setText(title);
        mRoot.addView(v);
        LinearLayout mContainer = (LinearLayout) v.findViewById(R.id.lin_container);
        return mContainer;

    }

    /**
     * Looks up the string resource through the container's context and then builds the row with
     * the String overload.
     */
    public static TextView addSettingsItem(LinearLayout mContainer, LayoutInflater mInflater, int resId,
                                           View.OnClickListener onClickListener) {
        Context con = mContainer.getContext();
        return addSettingsItem(mContainer, mInflater, con.getString(resId), onClickListener);
    }

    /**
     * Returns the subtitle view rather than the row itself, so the caller can fill in or update
     * the row's secondary text.
     */
    public static TextView addSettingsItem(LinearLayout mContainer, LayoutInflater mInflater, String title,
                                           View.OnClickListener onClickListener) {

        View v = mInflater.inflate(R.layout.include_item_setting, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        tvTitle.setText(title);
        TextView tvSubTitle = (TextView) v.findViewById(R.id.subtitle);
        mContainer.addView(v);
        v.setOnClickListener(onClickListener);
        return tvSubTitle;
    }

    public static SwitchCompat addSettingsItemSwitch(LinearLayout mContainer, LayoutInflater mInflater, int resId,
                                                     int subResIdOn, int subResIdOff, boolean checkDefault, String appSettingField) {

        Context con = mContainer.getContext();

        return addSettingsItemSwitch(mContainer, mInflater, con.getString(resId), con.getString(subResIdOn), con.getString(subResIdOff), checkDefault, appSettingField);

    }

    private static SwitchCompat addSettingsItemSwitch(LinearLayout mContainer, LayoutInflater mInflater, String resIdStr,
                                                      final String subResIdOnStr, final String subResIdOffStr, boolean checkDefault, final String appSettingField) {

        View v = mInflater.inflate(R.layout.include_item_setting_switch, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        tvTitle.setText(resIdStr);

        final TextView tvSubTitle = (TextView) v.findViewById(R.id.subtitle);
        final SwitchCompat switchCompat = (SwitchCompat) v
                .findViewById(R.id.switch_x);

        if (switchCompat != null) {
            // Removing any listener before setChecked keeps the initial state from being saved
            // again or broadcast as though the user had changed it.
            switchCompat.setOnCheckedChangeListener(null);
            boolean checked = AppSettings.getInstance().getBoolean(
                    appSettingField, checkDefault);
            switchCompat.setChecked(checked);

            if (tvSubTitle != null) {
                // An unchecked switch shows the off text; if that text is null, it falls through
                // and shows the on text instead. A null text leaves the subtitle unchanged.
                if (!checked && subResIdOffStr != null) {
                    tvSubTitle.setText(subResIdOffStr);
                } else if (subResIdOnStr != null)
                    tvSubTitle.setText(subResIdOnStr);
            }

            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    AppSettings.getInstance().saveBoolean(appSettingField, isChecked);
                    if (tvSubTitle != null) {
                        if (!isChecked && subResIdOffStr != null) {
                            tvSubTitle.setText(subResIdOffStr);
                        } else if (subResIdOnStr != null)
                            tvSubTitle.setText(subResIdOnStr);
                    }

                    // Only the "enable" field sends the lock-state broadcast; the extra holds the
                    // new checked value.
                    if (appSettingField.equals("enable")) {
                        // Broadcast the new lock state
                        buttonView.getContext().sendBroadcast(new Intent("applock.watcher.APPLOCK_STATE_CHANGED")
                                .putExtra("extra", isChecked));
                    }

                }
            });
        }
        mContainer.addView(v);
        // Tapping anywhere on the row toggles the switch, which in turn runs the change listener
        // that saves the value.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchCompat.toggle();

            }
        });

        // Returns null if the layout has no view with the switch id, in which case nothing was
        // read or saved.
        return switchCompat;
    }

}
