package in.applock.fingerprint.applocker.utils;

import in.applock.fingerprint.applocker.R;

/**
 * One row of the app list: an app, the options header (package "header.new") or a section
 * divider (empty package, its title in desc).
 */
public class AppItem {

    String label;
    private String name;
    private String pName;
    private boolean checked;
    private boolean important;
    private boolean isSys;
    private int desc;

    public AppItem(String label, String name, String pName, boolean checked, boolean important, boolean isSys) {
        this.label = label;
        this.name = name;
        this.pName = pName;
        this.checked = checked;
        this.important = important;
        this.isSys = isSys;
    }

    public AppItem() {
        this("", null, "header.new", false, false, false);
    }

    public AppItem(int stringRes) {
        this("", null, "", false, false, false);
        desc = stringRes;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getpName() {
        return pName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isImportant() {
        return important;
    }

    /**
     * A string resource: the divider's title, or what kind of app this is.
     */
    public int getDesc() {
        if (desc != 0) {
            return desc;
        }
        return important ? R.string.applist_desc_important : isSys ? R.string.applist_desc_system : R.string.applist_desc_app;
    }
}
