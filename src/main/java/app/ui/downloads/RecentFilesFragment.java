/*
 * Lists transfers in Cached state, meaning files already on the device, and lets the user open or
 * delete them. onCreate loads the cached records and registers receivers for finished downloads
 * and finished uploads. Both receivers append a record when it is cached and not yet listed.
 * onCreateView attaches the adapter and a multi-choice listener whose action mode deletes the
 * file, record and list entry of each checked row. The files list is shared with the adapter, so
 * each change is followed by refreshList.
 */
package app.ui.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.download.binary.DownloadItem;
import app.download.binary.TransferDatabase;
import app.model.DataRepository;
import app.util.AppUtils;

import app.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecentFilesFragment extends Fragment implements AdapterView.OnItemClickListener {
    public LinkedList<DownloadItem> files;

    public AbsListView list;

    public ListAdapter adapter;

    /**
     * Notifies the list view's adapter, which was built over files, so changes to files become
     * visible. It needs onCreateView to have set list first.
     */
    public static void refreshList(RecentFilesFragment context) {
        ((ArrayAdapter<?>) context.list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Adds a finished download only once: a row id already in files ends the handler. A record not
     * in Cached state is not added, though the list is refreshed either way.
     */
    public final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", -1);

            for (int i = 0; i < files.size(); i++) {
                DownloadItem downloadItem = files.get(i);
                if (downloadItem.rowId == id) {
                    // File already in list
                    return;
                }
            }

            TransferDatabase db = new TransferDatabase(DataRepository.instance);
            DownloadItem item = db.getById(id);

            if (item.state == DownloadItem.State.Cached) {
                // New item downloaded
                files.add(item);
            }

            refreshList(RecentFilesFragment.this);
        }
    };

    /**
     * Applies the same check as finishedReceiver to finished uploads, so uploaded files appear
     * alongside downloaded ones.
     */
    public final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra("id", -1);

            for (int i = 0; i < files.size(); i++) {
                DownloadItem downloadItem = files.get(i);
                if (downloadItem.rowId == id) {
                    // File already in list
                    return;
                }
            }

            TransferDatabase db = new TransferDatabase(DataRepository.instance);
            DownloadItem item = db.getById(id);

            if (item.state == DownloadItem.State.Cached) {
                // New item uploaded
                files.add(item);
            }

            refreshList(RecentFilesFragment.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TransferDatabase db = new TransferDatabase(DataRepository.instance);

        // Only Cached records are loaded. The adapter is created here so that onCreateView can
        // attach it.
        files = db.queryByStatus(DownloadItem.State.Cached);
        adapter = new RecentFilesAdapter(getActivity(), R.layout.files_manager_row, files);

        // Both receivers live from onCreate until onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishedReceiver, new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_FINISHED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_FINISHED"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadItem download = files.get(position);
        AppUtils.openFile(getActivity(), new File(download.localPath));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_recentfiles_list, container, false);

        list = v.findViewById(android.R.id.list);
        list.setAdapter(adapter);

        View emptyView = v.findViewById(android.R.id.empty);
        list.setEmptyView(emptyView);
        // A tap outside selection mode opens the file at that position.
        list.setOnItemClickListener(this);

        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Holds the active action mode so onActionItemClicked can update its subtitle; it is
            // cleared when the mode ends.
            public ActionMode mode;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                updateSubtitle(mode);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.menu_file_manager, menu);
                mode.setTitle("Menü");

                this.mode = mode;

                updateSubtitle(mode);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that nothing in the menu was changed when the mode is
                // prepared again.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Every action item deletes; which item was clicked is not checked.
                SparseBooleanArray positions = list.getCheckedItemPositions();

                ArrayList<Integer> checkedPositions = new ArrayList<>();
                // The sparse array can keep entries for unchecked positions with false values, so
                // only the true ones are collected.
                for (int i = 0; i < positions.size(); i++) {
                    boolean checked = positions.valueAt(i);

                    if (checked) {
                        checkedPositions.add(positions.keyAt(i));
                    }
                }

                // Remove from the highest position down so lower indices stay valid
                Collections.sort(checkedPositions, Collections.reverseOrder());

                // Example: checked rows 1 and 3 are removed as 3, then 1. Ascending order would
                // remove 1 first and shift the old row 3 to index 2.
                for (Integer position: checkedPositions) {
                    files.get(position).deleteLocalFile();
                    files.get(position).deleteRecord();
                    // The int cast selects remove by index; an Integer argument would call
                    // remove(Object) and look for an equal element instead.
                    files.remove((int)position);
                }

                refreshList(RecentFilesFragment.this);
                // Choices are cleared after deletion so that no checked positions point at rows
                // that moved up.
                list.clearChoices();
                updateSubtitle(this.mode);

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                this.mode = null;
            }

            public final void updateSubtitle(ActionMode mode) {
                // Shows the checked count in parentheses, for example (3).
                mode.setSubtitle(StringHelper.newBuilder("(").append(list.getCheckedItemCount()).append(")").toString());
            }
        });

        return v;
    }


    /**
     * Binds cached files without a view holder, so title, summary and icon are looked up on every
     * bind.
     */
    public class RecentFilesAdapter extends ArrayAdapter<DownloadItem> {

        public final int layoutRes;

        public RecentFilesAdapter(Context context, int layout, List<DownloadItem> objects) {
            super(context, layout, objects);
            this.layoutRes = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            if(convertView == null) {

                LayoutInflater inflator = LayoutInflater.from(DashfaceApplication.instance);
                view = inflator.inflate(layoutRes, null);

                view.findViewById(R.id.row).setMinimumHeight(AppUtils.dpToPxRounded(this.getContext(), 50));

                // Highlight rows in activated (checked) state
                TypedValue typedValue = new TypedValue();
                // The theme's activated background makes checked rows stand out in multi-choice
                // mode. It is set only when a row is inflated, and recycled rows keep it.
                getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, typedValue, true);
                int colorFromTheme = typedValue.resourceId;
                view.setBackgroundResource(colorFromTheme);
            } else {
                // reuse existing view
                view = convertView;
            }

            // fill data
            final DownloadItem download = this.getItem(position);

            TextView textView = view.findViewById(android.R.id.title);
            textView.setText(download.fileName);

            TextView summary = view.findViewById(android.R.id.summary);
            // Only the total size is shown, in MB with two decimals: 2621440 bytes reads 2.50.
            summary.setText("Größe: " + String.format("%.2f", ((float) download.contentLength) / 1048576f) + " MB");

            ImageView preview = view.findViewById(android.R.id.icon1);
            download.setPreview(preview);
            preview.setVisibility(View.VISIBLE);

            return view;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the two receivers registered in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);

        super.onDestroy();
    }
}
