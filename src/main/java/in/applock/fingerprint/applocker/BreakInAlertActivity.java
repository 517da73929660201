/*
 * Shows the recorded intruder entries, each with a picture, the name and icon of an app, and a
 * formatted time, in a grid under a header row that holds the auto-record-picture switch. The
 * adapter reads the entries from DBTools on a worker thread and shows one progress row until they
 * arrive. After that, the list, the item count and the view types all depend on the size of
 * snoopers. The menu's clean item is visible only while there are entries, and it deletes all of
 * them. Tapping an entry opens a dialog with the full picture, and an entry's overflow menu
 * deletes that one entry.
 */
package in.applock.fingerprint.applocker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.applock.fingerprint.applocker.bia.DBTools;
import in.applock.fingerprint.applocker.bia.SnooperModel;
import in.applock.fingerprint.applocker.lockui.LockLayout;
import in.applock.fingerprint.applocker.utils.AppHelper;
import in.applock.fingerprint.applocker.utils.AppIconLoader;
import in.applock.fingerprint.applocker.utils.AppSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BreakInAlertActivity extends ParentActivity {
    private RecyclerView mRecyclerView;
    private SnooperAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakin);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerBreakIn);
        mAdapter = new SnooperAdapter(this);
        // The column count depends only on the screen size class. It is computed once here, and
        // the span lookup below captures it.
        final int columns = getColumnSize(this, getResources().getConfiguration().orientation);
        GridLayoutManager lm = new GridLayoutManager(this, columns);
        // Entry rows take one column each, while header and empty rows take the full width. With 2
        // columns, the header spans 2 and the entries below it pair up two per row.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = mAdapter.getItemViewType(position);
                switch (itemViewType) {
                    case SnooperAdapter.TYPE_VIEW_SNOOPER:
                        return 1;
                    default:
                        return columns;
                }
            }
        });
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setAdapter(mAdapter);
        AppSettings.getInstance().clearSnoopers();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The guard lets a menu without the clean item fall back to default handling.
        MenuItem item = menu.findItem(R.id.action_clean);
        if (item == null)
            return super.onPrepareOptionsMenu(menu);
        // While loading, the count is 0, so the item stays hidden. load, clearAll and the single
        // delete each invalidate the menu, so this runs again when the count changes.
        item.setVisible(mAdapter.getCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clean) {
            mAdapter.clearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intruder, menu);
        return true;
    }

    /**
     * Adapter position 0 is the header, and entry i in snoopers sits at adapter position i + 1.
     */
    static class SnooperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These three view types decide which holder onCreateViewHolder builds for a row.
         */
        public static final int TYPE_VIEW_EMPTY = 1;
        public static final int TYPE_VIEW_SNOOPER = 2;
        public static final int TYPE_VIEW_HEADER = 3;

        BreakInAlertActivity activity;
        private LayoutInflater mInflater;
        /**
         * This flag stays true until the loaded entries are posted on the UI thread. Until then,
         * getItemViewType makes every row an empty row showing progress.
         */
        boolean isLoading = true;
        private ExecutorService mExecutorService;
        /**
         * This list is changed only on the UI thread: cleared in load, filled in the posted
         * runnable, and cleared or shrunk by the delete paths.
         */
        final List<SnooperModel> snoopers = new ArrayList<SnooperModel>();

        DBTools helper;

        public SnooperAdapter(BreakInAlertActivity activity) {
            this.activity = activity;
            mInflater = activity.getLayoutInflater();
            helper = new DBTools(activity);
            load();
        }

        /**
         * The entries are read on a single worker thread. The list is filled, isLoading cleared
         * and the view refreshed only on the UI thread, and none of it happens if the activity is
         * already finishing.
         */
        void load() {
            snoopers.clear();
            mExecutorService = Executors.newSingleThreadExecutor();
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    final List<SnooperModel> items = helper.getAllLookMyPrivates();
                    // A finishing activity gets no UI update, so a result that arrives late is
                    // dropped.
                    if (activity == null || activity.isFinishing())
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snoopers.addAll(items);
                            isLoading = false;
                            notifyDataSetChanged();
                            activity.supportInvalidateOptionsMenu();
                        }
                    });
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoading)
                return TYPE_VIEW_EMPTY;
            if (getCount() == 0 && position != 0)
                return TYPE_VIEW_EMPTY;
            if (position == 0)
                return TYPE_VIEW_HEADER;
            return TYPE_VIEW_SNOOPER;
        }


        public int getCount() {
            return snoopers.size();
        }

        @Override
        public int getItemCount() {
            // The count is the entries plus the header, with a minimum of 2, so the empty row
            // exists when there are no entries. For example, 0 entries give 2 rows and 5 entries
            // give 6.
            int count = (getCount() + 1);
            if (count <= 1)
                count = 2;
            return count;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof HeaderHolder) {
                final HeaderHolder headerHolder = (HeaderHolder) holder;
                // The old listener is removed first, so setChecked during a rebind does not save
                // the setting again.
                headerHolder.swBia.setOnCheckedChangeListener(null);
                headerHolder.swBia.setChecked(AppSettings.getInstance().getAutoRecordPic());
                headerHolder.swBia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppSettings.getInstance().saveAutoRecordPic(isChecked);
                        // Rebinding the header makes the switch show the value just saved.
                        notifyItemChanged(position);
                    }
                });

                headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap anywhere on the header toggles the switch, which fires the
                        // listener above and saves the new value.
                        headerHolder.swBia.toggle();
                    }
                });
                return;
            }
            if (holder instanceof SnooperHolder) {
                // A header occupies position 0, so adapter position 3 maps to snoopers index 2.
                SnooperModel snooper = snoopers.get(position - 1);
                final SnooperHolder vHolder = (SnooperHolder) holder;

                Picasso.with(activity)
                        .load(new File(snooper.getPicPath()))
                        .into(vHolder.thumbIcon);

                String appName = AppHelper.getInstance().getAppName(activity,
                        snooper.getPackageName());
                vHolder.tvAppName.setText(appName);

                // Entries for this app itself use the launcher drawable instead of going through
                // the icon loader.
                if (snooper.getPackageName().equals(activity.getPackageName())) {
                    vHolder.imageApp.setImageResource(R.drawable.ic_launcher);
                } else {
                    AppIconLoader.getInstace()
                            .displayImage(snooper.getPackageName(), snooper.getActivity(), vHolder.imageApp);
                }
                vHolder.tvTime.setText(getDateByTime(snooper.getTime()));
                // Use the current adapter position; the bound one goes stale after a removal.
                vHolder.mOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterPosition = vHolder.getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION)
                            showOverFlowPopup(view, adapterPosition - 1);
                    }
                });
                vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterPosition = vHolder.getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION)
                            show(adapterPosition - 1);
                    }
                });
                return;
            }

            // The same row shows a progress bar while loading and a "No intruders" label
            // afterwards. The label is INVISIBLE rather than GONE while loading, so it keeps its
            // space.
            if (holder instanceof EmptyHolder) {
                if (isLoading) {
                    ((EmptyHolder) holder).progress.setVisibility(View.VISIBLE);
                    ((EmptyHolder) holder).tvEmpty.setVisibility(View.INVISIBLE);
                } else {
                    ((EmptyHolder) holder).progress.setVisibility(View.GONE);
                    ((EmptyHolder) holder).tvEmpty.setVisibility(View.VISIBLE);
                    ((EmptyHolder) holder).tvEmpty.setText("No intruders");
                }
                return;
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than EMPTY or HEADER gets an entry holder.
            if (viewType == TYPE_VIEW_EMPTY) {
                return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
            }
            if (viewType == TYPE_VIEW_HEADER) {
                return new HeaderHolder(mInflater.inflate(R.layout.adapter_item_breakin, parent, false));
            }
            return new SnooperHolder(mInflater.inflate(R.layout.adapter_item_intruder, parent, false));
        }

        public void clearAll() {
            // The in-memory list is cleared only if deleteSnoopers reports success. The adapter
            // then drops to 2 rows, header and empty, and the clean item hides.
            if (helper.deleteSnoopers()) {
                snoopers.clear();
                notifyDataSetChanged();
                activity.supportInvalidateOptionsMenu();
            }
        }

        /**
         * pos is an index into snoopers, not an adapter position.
         */
        public void showOverFlowPopup(View anchor, final int pos) {
            PopupMenu popupMenu = new PopupMenu(activity, anchor, Gravity.BOTTOM);
            popupMenu.getMenu().clear();
            // The single item is given order 1, which the click handler checks below.
            popupMenu.getMenu().add(Menu.FIRST, 1, 1, "Delete");

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int value = item.getOrder();
                    if (value == 1) {
                        // pos was fixed when the popup opened from the holder's current adapter
                        // position.
                        SnooperModel sno = snoopers.get(pos);
                        boolean deleted = helper.deleteSnooper(sno);
                        if (deleted) {
                            snoopers.remove(pos);
                            // Adapter positions are shifted by one for the header. The last
                            // entry's row stays, as the empty row.
                            if (snoopers.isEmpty())
                                notifyItemChanged(1);
                            else
                                notifyItemRemoved(pos + 1);
                            // The menu is invalidated so the clean item hides after the last entry
                            // is removed.
                            ActivityCompat.invalidateOptionsMenu(activity);
                        }
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        /**
         * pos is an index into snoopers, already shifted past the header by the click handler.
         */
        final void show(int pos) {
            SnooperModel snooper = snoopers.get(pos);
            ViewDialog.getInstance(snooper).show(activity.getSupportFragmentManager(), "view_intruder");
        }

        private static class EmptyHolder extends RecyclerView.ViewHolder {
            private final TextView tvEmpty;
            private final View progress;

            public EmptyHolder(View itemView) {
                super(itemView);
                tvEmpty = (TextView) itemView.findViewById(R.id.tv_empty);
                progress = itemView.findViewById(R.id.progressbar);
            }
        }

        static class HeaderHolder extends RecyclerView.ViewHolder {
            final SwitchCompat swBia;

            public HeaderHolder(View itemView) {
                super(itemView);
                swBia = (SwitchCompat) itemView.findViewById(R.id.switch_bia);
            }
        }

        static class SnooperHolder extends RecyclerView.ViewHolder {
            final ImageView thumbIcon;
            final ImageView imageApp;
            private final TextView tvAppName;
            private final TextView tvTime;
            private final ImageView mOverflow;

            public SnooperHolder(View itemView) {
                super(itemView);
                imageApp = (ImageView) itemView.findViewById(R.id.image_app);
                mOverflow = (ImageView) itemView.findViewById(R.id.popup_menu_more);
                // The overflow icon is tinted white over the thumbnail.
                mOverflow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                thumbIcon = (ImageView) itemView.findViewById(R.id.image_thumb);
                tvAppName = (TextView) itemView.findViewById(R.id.app_name);
                tvTime = (TextView) itemView.findViewById(R.id.time);
            }
        }

        /**
         * View Dialog
         */
        public static class ViewDialog extends DialogFragment {

            SnooperModel snooper;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The entry is read back from the arguments before the view is created, so
                // onViewCreated can use it.
                snooper = (SnooperModel) getArguments().getSerializable("snooper");
            }

            /**
             * The entry is kept in the fragment arguments, so a recreated dialog still has it.
             */
            static ViewDialog getInstance(SnooperModel snooper) {
                ViewDialog f = new ViewDialog();
                Bundle args = new Bundle();
                args.putSerializable("snooper", snooper);
                f.setArguments(args);
                return f;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.dialog_fullview_intruder, container, false);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // As in the list, this app's own entries use the launcher drawable. Other apps'
                // icons come from LockLayout.getDrawable.
                if (snooper.getPackageName().equals(getActivity().getPackageName())) {
                    ((ImageView) view.findViewById(R.id.image_app)).setImageResource(R.drawable.ic_launcher);
                } else {
                    Drawable d = LockLayout.getDrawable(getActivity(),
                            snooper.getPackageName(),
                            snooper.getActivity());
                    ((ImageView) view.findViewById(R.id.image_app)).setImageDrawable(d);
                }
                // Only a pass type equal to PASSWORD's value gives the password label; any other
                // value gives the pattern label.
                String passType = getActivity().getString(snooper.getPassType() == AppSettings.LockMode.PASSWORD.getValue() ?
                        R.string.lock_password : R.string.lock_pattern);
                // The title string is filled with the app name, the time of day and the lock type,
                // in that order.
                String text = getActivity().getString(R.string.title_intruder_detail,
                        AppHelper.getInstance().getAppName(getActivity(),
                                snooper.getPackageName()), getTimeByMillis(snooper.getTime()),
                        passType);

                ((TextView) view.findViewById(R.id.title)).setText(text);
                ImageView photoView = (ImageView) view.findViewById(R.id.photo_view);
                Picasso.with(getActivity()).load(new File(snooper.getPicPath())).into(photoView);
                view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

        }
    }

    /**
     * The result is an English day name, a comma, day, month and year, then 12-hour time with
     * AM/PM, whatever the device locale. A new formatter is built on each call.
     */
    public static String getDateByTime(long time) {
        return new SimpleDateFormat("EEE,dd MMM yyyy hh:mm a", Locale.ENGLISH)
                .format(time);
    }

    /**
     * Only the 12-hour time and AM/PM are kept, with a leading space, for use inside the detail
     * title.
     */
    public static String getTimeByMillis(long time) {
        return new SimpleDateFormat(" hh:mm a", Locale.ENGLISH)
                .format(time);
    }

    private static int getColumnSize(Context c, int orientation) {
        // Two columns on large or bigger screens, one otherwise.
        boolean largeScreen;
        // The masked size bucket is compared by value, so xlarge screens also get 2 columns.
        largeScreen = (c.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return largeScreen ? 2 : 1;
    }


}
