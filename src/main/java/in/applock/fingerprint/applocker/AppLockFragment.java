/*
 * Shows a searchable list of installed apps, each with a checkbox, and stores the checked package
 * names as the locked-app set in AppSettings. The fragment builds a RecyclerView backed by
 * AppsAdapter. The adapter loads the list on a worker thread through AppHelper, fills it on the UI
 * thread, and shows or hides the pull-to-refresh spinner through setLoading. On Android 5.0 and
 * above, toggling a row without usage access opens a permission dialog instead; a Permission
 * watcher's callback then applies the pending toggle. Search text is fed to the adapter's Filter,
 * which rebuilds the shown list from the full loaded copy.
 */
package in.applock.fingerprint.applocker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import in.applock.fingerprint.applocker.utils.AppHelper;
import in.applock.fingerprint.applocker.utils.AppIconLoader;
import in.applock.fingerprint.applocker.utils.AppItem;
import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.utils.IPermissionCallback;
import in.applock.fingerprint.applocker.utils.Permission;
import in.applock.fingerprint.applocker.utils.ThemeTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself as the swipe-refresh listener, so a pull gesture asks the adapter to reload.
 */
public class AppLockFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mRecyclerView;
    /**
     * Stays null until onViewCreated builds it, which is why onDestroy and onRefresh check for
     * null first.
     */
    private AppsAdapter mAdapter = null;
    private SwipeRefreshLayout swipeRefreshLayout;

    public AppLockFragment() {
        // Required empty public constructor
    }

    public static AppLockFragment getInstance() {
        return new AppLockFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for the fragment, and the search
        // item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already in the menu, so only the search menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            int options = searchView.getImeOptions();
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor, so
            // the list stays visible while the user types.
            searchView.setImeOptions(options
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView
                    .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning false leaves submit to default handling, since filtering
                            // already runs on every keystroke.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Each keystroke starts a new filter pass; an empty string restores
                            // the full loaded list (see performFiltering).
                            mAdapter.getFilter().filter(newText);
                            return true;
                        }
                    });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search: {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                // Expands the action view so the text field opens as soon as the item is tapped.
                searchView.setIconified(false);
                success = true;
            }
            break;

            default:
                // Items this fragment does not handle go to the base class, which decides the
                // return value.
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.app_recyler);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(ThemeTools.fetchAccentColor(getActivity()));
        // The constructor starts the app load at once and calls setLoading, so swipeRefreshLayout
        // must already be found before this line.
        mAdapter = new AppsAdapter(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        // A single column, so the grid lays rows out as a vertical list.
        final GridLayoutManager lm = new GridLayoutManager(getActivity(), 1);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every view type takes the one span, so all rows are full width.
                switch (mAdapter.getItemViewType(position)) {
                    default:
                        return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops a running permission watcher before the fragment goes away.
        if (mAdapter != null)
            mAdapter.destroy();
        super.onDestroy();
        // Drops cached icons once the list that used them is gone.
        AppIconLoader.getInstace().clearCache();
    }

    /**
     * Called by the adapter on the UI thread to show the spinner while loading and hide it after.
     */
    final void setLoading(boolean refresh) {
        swipeRefreshLayout.setRefreshing(refresh);
    }

    @Override
    public void onRefresh() {
        // reload ignores the gesture while a load is still running.
        if (mAdapter != null)
            mAdapter.reload();
    }

    static class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        public static final int TYPE_VIEW_EMPTY = 1;
        public static final int TYPE_VIEW_DIVIDER = 3;
        public static final int TYPE_VIEW_APP = 4;
        public static final int TYPE_VIEW_HEADER = 5;
        /**
         * Starts true so the placeholder row shows a spinner until the first load delivers.
         */
        boolean mIsLoading = true;
        /**
         * apps is what is displayed (possibly filtered); originalApps keeps the full load that
         * every filter pass starts from. Both change only on the UI thread; originalApps is also
         * read by the filter's thread, so it is copied on write.
         */
        final List<AppItem> apps = new ArrayList<>();
        final List<AppItem> originalApps = new CopyOnWriteArrayList<>();
        AppLockFragment mFragment;
        Activity mActivity;
        /**
         * Created only when the user taps Permit in the dialog, then reused for later prompts.
         */
        Permission permissionUtils;

        private LayoutInflater mInflater;

        /**
         * The fragment must be attached, since getActivity() is read here and the load starts
         * immediately.
         */
        public AppsAdapter(AppLockFragment fragment) {
            mFragment = fragment;
            mActivity = fragment.getActivity();
            this.mInflater = fragment.getActivity().getLayoutInflater();
            // The icon loader is initialised before any row can bind an icon.
            AppIconLoader.init(fragment.getActivity());
            startLoad();
        }

        public void reload() {
            // Prevents a second loader thread from starting while one is still running.
            if (!mIsLoading) {
                startLoad();
            }
        }

        /**
         * Loads off the UI thread and only fills the lists and clears mIsLoading on the UI
         * thread. If the activity is finishing when the load ends, mIsLoading stays true and later
         * reload calls do nothing.
         */
        private void startLoad() {
            // Clearing both lists and notifying makes getItemCount report one placeholder row, so
            // the spinner replaces the old apps during the load.
            mIsLoading = true;
            mFragment.setLoading(mIsLoading);
            apps.clear();
            originalApps.clear();
            notifyDataSetChanged();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread. The list may carry marker items: an empty package
                    // name is drawn as a divider and "header.new" as the options header (see
                    // getItemViewType).
                    final List<AppItem> applist = AppHelper.getInstance().loadAppsList(mActivity);
                    // When the activity is finishing, the loaded list is dropped and nothing
                    // touches the adapter.
                    if (mActivity != null && !mActivity.isFinishing())
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                apps.addAll(applist);
                                originalApps.addAll(applist);
                                mIsLoading = false;
                                notifyDataSetChanged();
                                mFragment.setLoading(mIsLoading);
                            }
                        });
                }
            }).start();
        }

        /**
         * Example: while loading, or with no items, position 0 is TYPE_VIEW_EMPTY; otherwise a
         * package name "" gives TYPE_VIEW_DIVIDER, "header.new" gives TYPE_VIEW_HEADER, and any
         * other name gives TYPE_VIEW_APP.
         */
        @Override
        public int getItemViewType(int position) {
            // With no items, position 0 is the placeholder added by getItemCount, so getItem must
            // not be called for it.
            boolean isItem = getCount() != 0 && !mIsLoading;
            int type = TYPE_VIEW_EMPTY;
            if (isItem) {
                final AppItem bean = getItem(position);
                if (bean.getpName().length() == 0) {
                    type = TYPE_VIEW_DIVIDER;
                } else if (bean.getpName().equals("header.new")) {
                    type = TYPE_VIEW_HEADER;
                } else {
                    type = TYPE_VIEW_APP;
                }
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Any type other than the three checked here falls through to AppHolder.
            if (viewType == TYPE_VIEW_EMPTY)
                viewHolder = new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
            else if (viewType == TYPE_VIEW_HEADER)
                viewHolder = new HeaderHolder(mInflater.inflate(R.layout.adapter_item_options, parent, false));
            else if (viewType == TYPE_VIEW_DIVIDER)
                viewHolder = new DividerHolder(mInflater.inflate(R.layout.adapter_item_app_header, parent, false));
            else
                viewHolder = new AppHolder(mInflater.inflate(R.layout.adapter_item_app, parent, false));

            return viewHolder;

        }

        public AppItem getItem(int pos) {
            return apps.get(pos);
        }

        @Override
        public int getItemCount() {
            // Never reports fewer than one row, so the empty or loading row exists: 0 apps gives
            // 1, and 12 apps give 12.
            int cnt = getCount();
            if (cnt == 0)
                cnt = 1;
            return cnt;
        }

        private int getCount() {
            return apps.size();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AppHolder) {
                ((AppHolder) holder).tvAppName.setText(getItem(position).getLabel());
                ((AppHolder) holder).tvDesc.setText(getItem(position).getDesc());
                final CheckBox switchCompat = ((AppHolder) holder).mSwitch;
                final AppItem app = getItem(position);
                // Holders are recycled. Removing the old listener before setChecked stops the
                // stored state from firing a toggle meant for the row's previous app.
                switchCompat.setOnCheckedChangeListener(null);
                switchCompat.setChecked(app.isChecked());

                AppIconLoader.getInstace().displayImage(app.getpName()
                        , app.getName(), ((AppHolder) holder).thumbIcon);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row toggles the checkbox, which fires the listener
                        // set below.
                        switchCompat.toggle();
                    }
                });
                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ignores callbacks where the box already matches the stored state.
                        if (app.isChecked() != isChecked) {
                            // Without usage access the toggle is not stored. The package is kept
                            // in tempPackage, the dialog asks for access, and the redraw puts the
                            // checkbox back to its stored state.
                            if (needPackageAccess()) {
                                tempPackage = apps.get(position).getpName();
                                showPermissionAlert();
                                notifyDataSetChanged();
                            } else {
                                apps.get(position).setChecked(isChecked);
                                // getPosition sets the same state on every row with this package
                                // name. If the package shows in rows 3 and 9, poss is [3, 9], so
                                // the whole list is redrawn to update the other copy.
                                List<Integer> poss = getPosition(apps.get(position).getpName(), isChecked);
                                if (poss.size() > 1) {
                                    saveToPreference();
                                    notifyDataSetChanged();
                                } else
                                    saveToPreference();
                            }
                        }
                    }
                });


            } else if (holder instanceof HeaderHolder) {
                // The header row offers two tiles: one opens the break-in alerts screen and the
                // other opens the themes screen.
                holder.itemView.findViewById(R.id.scenes_item_parent1).
                        setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mActivity.startActivity(new Intent(mActivity, BreakInAlertActivity.class));
                            }
                        });
                TextView tv = ((TextView) holder.itemView.findViewById(R.id.scenes_item_title1));
                // The count shows in brackets only when it is positive, so 3 gives "Intruder
                // Alert(3)".
                int value = AppSettings.getInstance().getIsNewSnooper();
                if (value > 0) {
                    tv.setText("Intruder Alert(" + value + ")");
                } else {
                    tv.setText("Intruder Alert");
                }
                holder.itemView.findViewById(R.id.scenes_item_parent2).
                        setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mActivity.startActivity(new Intent(mActivity, ThemesActivity.class));
                            }
                        });
            } else if (holder instanceof DividerHolder) {
                ((DividerHolder) holder).tvDivider.setText(getItem(position).getDesc());
            } else if (holder instanceof EmptyHolder) {
                // One row serves both states: a spinner while loading, and "No App found" when a
                // load or a search yields nothing.
                holder.itemView.findViewById(R.id.progressbar).setVisibility(mIsLoading ? View.VISIBLE : View.GONE);
                holder.itemView.findViewById(R.id.tv_empty).setVisibility(mIsLoading ? View.GONE : View.VISIBLE);
                if (!mIsLoading)
                    ((TextView) holder.itemView.findViewById(R.id.tv_empty)).setText("No App found");
            }
        }

        /**
         * Sets the state on every row carrying the package; the permission callback uses it for
         * the pending toggle.
         */
        public void updateState(String pname, boolean check) {
            for (AppItem app : apps) {
                if (app.getpName().equals(pname)) {
                    app.setChecked(check);
                }
            }
        }

        /**
         * Returns the indices of matching rows, and also sets their check state as a side effect.
         */
        public List<Integer> getPosition(String pname, boolean check) {
            List<Integer> poss = new ArrayList<>();
            int i = 0;
            for (AppItem app : apps) {
                if (app.getpName().equals(pname)) {
                    poss.add(i);
                    app.setChecked(check);
                }
                i++;
            }
            return poss;
        }

        public void saveToPreference() {
            // Starts from the saved set, so packages missing from the current, possibly filtered,
            // list keep their lock state. Only packages present in apps are added or removed.
            Set<String> lockedApps = new TreeSet<>(AppSettings.getInstance().getAppsList());
            for (AppItem app : apps) {
                if (app.isChecked()) {
                    // Locking the downloads UI package also locks "com.android.documentsui", and
                    // unlocking it also removes that package.
                    if (app.getpName().equals("com.android.providers.downloads.ui")) {
                        lockedApps.add("com.android.documentsui");
                    }
                    lockedApps.add(app.getpName());
                } else {
                    if (app.getpName().equals("com.android.providers.downloads.ui")) {
                        lockedApps.remove("com.android.documentsui");
                    }
                    lockedApps.remove(app.getpName());
                }
            }
            AppSettings.getInstance().saveAppsList(lockedApps);
        }

        public boolean needPackageAccess() {
            // Below Android 5.0 no usage-access check is made; it returns true only on 5.0 and
            // above when access is not yet granted.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    !Permission.isPermissionPermitted(mActivity));
        }

        /**
         * Holds the package whose toggle was blocked for permission until the callback applies it.
         */
        String tempPackage = null;

        /**
         * When the grant state changes, the pending package is locked if access was granted and
         * unlocked if not. The set is saved, and the redraw is posted to the UI thread. The
         * watcher is then stopped through destroy.
         */
        IPermissionCallback callback = new IPermissionCallback() {


            @Override
            public void onPermissionChange(boolean isGranted) {
                if (tempPackage != null) {
                    updateState(tempPackage, isGranted);
                    saveToPreference();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
                destroy();
            }
        };

        final void showPermissionAlert() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Cancel only closes the dialog, and the blocked toggle stays undone.
            builder.setMessage("From Android 5.0 & above,you must permit usage access for Applock so that you can use Protect Apps.");
            builder.setTitle("Permission required");
            builder.setPositiveButton("Permit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (permissionUtils == null)
                        permissionUtils = new Permission(mActivity, callback);

                    // Watching starts only after the user accepts; the callback above reports the
                    // result.
                    permissionUtils.startWatching();
                }
            }).setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        public void destroy() {
            // Stops the watcher only on 5.0 and above, the only case where needPackageAccess can
            // have led to one being created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && permissionUtils != null)
                permissionUtils.stopWatching();
        }


        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call. Android's Filter runs performFiltering off the UI
            // thread and publishResults on it, which is why originalApps is copy-on-write.
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    // Replaces the shown list with the result; a null result leaves it empty, so
                    // the placeholder row appears.
                    apps.clear();
                    if (results != null && results.values != null)
                        apps.addAll((List) results.values);
                    Log.e("SS", apps.size() + "");

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    List<AppItem> filteredResults = new ArrayList<>();
                    // An empty query hands back originalApps itself, which restores the divider
                    // and header rows in their loaded order.
                    if (constraint.length() == 0) {
                        filteredResults = originalApps;
                    } else {
                        filteredResults = getFilteredResults(constraint
                                .toString().toLowerCase(Locale.getDefault()));
                    }

                    FilterResults results = new FilterResults();
                    results.values = filteredResults;

                    return results;
                }
            };
        }

        /**
         * Skips divider and header markers and matches each label as a case-insensitive substring,
         * so "cam" matches "Camera". A non-empty result is sorted by AppHelper; an empty result is
         * returned as is.
         */
        protected List<AppItem> getFilteredResults(String constraint) {
            List<AppItem> results = new ArrayList<>();
            for (AppItem item : originalApps) {
                if (item.getpName().length() != 0 && !item.getpName().equals("header.new"))
                    if (item.getLabel().toLowerCase(Locale.getDefault())
                            .contains(constraint)) {
                        results.add(item);
                    }
            }
            if (results.size() > 0)
                results = AppHelper.getInstance().getSortedApps(results);
            return results;
        }

        /**
         * Looks up the child views once when the row is inflated, so binding does not search the
         * row again.
         */
        static class AppHolder extends RecyclerView.ViewHolder {
            private final CheckBox mSwitch;
            private final TextView tvAppName;
            private final TextView tvDesc;
            final ImageView thumbIcon;

            public AppHolder(View itemView) {
                super(itemView);
                mSwitch = (CheckBox) itemView.findViewById(R.id.switch_app);
                thumbIcon = (ImageView) itemView.findViewById(R.id.image_icon);
                tvAppName = (TextView) itemView.findViewById(R.id.tv_name);
                tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
            }
        }

        /**
         * The placeholder row. onBindViewHolder reads its spinner and text through findViewById.
         */
        private static class EmptyHolder extends RecyclerView.ViewHolder {


            public EmptyHolder(View itemView) {
                super(itemView);
            }
        }

        private static class HeaderHolder extends RecyclerView.ViewHolder {


            public HeaderHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * A divider row shows the item's description as the title of its section.
         */
        private static class DividerHolder extends RecyclerView.ViewHolder {
            private TextView tvDivider;

            public DividerHolder(View itemView) {
                super(itemView);
                tvDivider = (TextView) itemView.findViewById(R.id.tv_divider);
            }
        }
    }
}
