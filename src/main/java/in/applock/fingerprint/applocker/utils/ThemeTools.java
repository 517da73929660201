/*
 * Applies one of a fixed list of style resources to activities and offers a grid dialog for
 * choosing among them. The chosen index is stored under "theme_index" in the "theme" preferences
 * and mirrored in the static sTheme. onActivityCreateSetTheme reads that index, applies the style
 * and, on Lollipop and later, colours the status bar. Tapping a swatch in ThemeStyleAdapter saves
 * the index first and then calls changeToTheme, which rebuilds the activity so that it starts
 * again under the new style.
 */
package in.applock.fingerprint.applocker.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import in.applock.fingerprint.applocker.R;
import in.applock.fingerprint.applocker.views.ThemeView;

public class ThemeTools {

    private static final int THEME_DEFAULT = 0;

    /**
     * Position in this array is the value stored as the theme index, so reordering entries changes
     * which style every saved index selects.
     */
    public static int[] themes = {
            R.style.Mantis,
            R.style.Bubblegum,
            R.style.Default,
            R.style.Granite,
            R.style.Mint,
            R.style.Ocean,
            R.style.SeaBlue,
            R.style.Sunburst,
            R.style.Smoke,
            R.style.Twilight,
            R.style.Tomato,
            R.style.Violet
    };
    /**
     * Index of the style currently applied, shared by every activity and by the adapter's
     * selection mark.
     */
    public static int sTheme = THEME_DEFAULT;

    @SuppressLint("NewApi")
    public static void changeToTheme(Activity activity, int theme) {
        // Returning early also skips the recreate, so choosing the current theme leaves the
        // activity as it is.
        if (theme==sTheme) {
            //no need to change theme to same theme
            return;
        }
        sTheme = theme;

        // recreate() exists only from Honeycomb on; older versions finish the activity and start a
        // new instance of the same class instead, with the transition animation suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            activity.recreate();
        } else {
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    @SuppressLint("NewApi")
    public static int onActivityCreateSetTheme(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                "theme", 0);
        // A missing key gives index 0, which is the first entry in themes, not the style named
        // Default.
        sTheme = prefs.getInt("theme_index", THEME_DEFAULT);
        Resources.Theme theme = activity.getTheme();
        // The modulo keeps a stored index that is too large inside the array; for example, 13 with
        // twelve styles applies themes[1].
        theme.applyStyle(themes[sTheme % themes.length], true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The colour comes from the style just applied, so applyStyle must run before this
            // call.
            activity.getWindow().setStatusBarColor(fetchPrimaryDarkColor(activity));
        }
        return sTheme;
    }

    public static int fetchPrimaryDarkColor(Activity activity) {
        TypedValue typedValue = new TypedValue();
        // The attribute is resolved against the activity's current theme, so the result follows
        // whatever style was last applied to it; an unresolved attribute gives 0.
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimaryDark });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static int fetchAccentColor(Activity activity) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static int fetchPrimaryColor(Activity activity) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Resolves colorPrimary from a style that is not applied to the activity, by wrapping the
     * activity in a ContextThemeWrapper built on themes[position].
     */
    public static int fetchThemeColor(Activity activity,int position) {
        TypedValue typedValue = new TypedValue();
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, themes[position] );
        int color;
        try {
            TypedArray a = ctw.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
            color = a.getColor(0, 0);

            a.recycle();
        }catch (Exception e)
        {
            // Any failure while resolving the colour falls back to black, so a swatch still gets a
            // colour.
            color = Color.BLACK;
        }
        return color;
    }

    /**
     * Shows one colour swatch per entry in themes and marks the theme that was active when the
     * adapter was built.
     */
    public static class ThemeStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Static, so the snapshot of sTheme taken by the most recent constructor is the one used
         * for selection by every adapter.
         */
        static int themeId = 0;
        Activity activity;
        AlertDialog dialog;
        private final int[] themes;

        public ThemeStyleAdapter(Activity activity, AlertDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
            themeId = sTheme;
            themes = ThemeTools.themes;
        }

        @Override
        public int getItemCount() {
            return themes.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ThemeHolder) {
                int color = ThemeTools.fetchThemeColor(activity, position);
                ((ThemeHolder) holder).view.setColor(color);
                ((ThemeHolder) holder).view.setSelected(themeId == position);
                ((ThemeHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("themeId", ""+themeId);
                        // The index is committed before changeToTheme rebuilds the activity, so
                        // that onActivityCreateSetTheme reads the new value from the same key.
                        activity.getSharedPreferences("theme", 0).edit().putInt("theme_index", position).commit();
                        // The dialog is closed before the activity is recreated or finished.
                        if(dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        ThemeTools.changeToTheme(activity, position);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = activity.getLayoutInflater().inflate(R.layout.item_theme, parent, false);
            return new ThemeHolder(itemView);
        }

        private static class ThemeHolder extends RecyclerView.ViewHolder {

            private ThemeView view;

            public ThemeHolder(View itemView) {
                super(itemView);
                view = (ThemeView) itemView.findViewById(R.id.theme_view);
            }
        }
    }

    @SuppressLint("InflateParams")
    private static View getView(Activity activity,AlertDialog dialog)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_theme_bottomsheet, null);
        RecyclerView recyclerView=(RecyclerView)view.findViewById(R.id.recycler);
        // Lays the swatches out four per row, so the twelve styles fill three rows.
        GridLayoutManager lLayout = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(lLayout);

        ThemeStyleAdapter adapter = new ThemeStyleAdapter(activity,dialog);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Shows the theme grid in a dialog. The dialog exists before its view, so the adapter can
     * dismiss it when a theme is tapped.
     */
    public static void showThemeDialog(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(getView(activity, dialog));
        dialog.show();
    }
}
