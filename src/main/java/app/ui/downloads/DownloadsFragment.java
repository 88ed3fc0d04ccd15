/*
 * Lists transfers whose stored state is Downloading and keeps their rows current from local
 * broadcasts. onCreate loads the rows from the transfer database and registers three receivers,
 * onCreateView attaches the shared list to an AbsListView, and onDestroy unregisters the
 * receivers. The progress, started and finished receivers find an entry by its row id and change
 * the shared list. They then either redraw the visible row in place through its ViewHolder or
 * notify the adapter. A tap or long press on a row opens a context menu whose open, download,
 * pause and delete actions act on the chosen item.
 */
package app.ui.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.download.binary.DownloadController;
import app.download.binary.DownloadItem;
import app.download.binary.TransferDatabase;
import app.model.DataRepository;
import app.util.AppUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DownloadsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with the adapter; receivers and menu actions change it in place, then
     * either notify the adapter or patch the visible row directly.
     */
    public LinkedList<DownloadItem> downloads;

    public ListAdapter adapter;

    public AbsListView list;

    /**
     * Stores the downloaded byte count on the matching item. Only if that item's row is on screen
     * are its progress bar and size text set directly, so the whole list is not rebound. An id
     * that matches no item changes nothing.
     */
    public final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra("id", -1);

            long down = intent.getLongExtra("down", 0);
            float percentage = intent.getFloatExtra("percentage", 0);

            for (int i = 0; i < downloads.size(); i++) {
                DownloadItem downloadItem = downloads.get(i);
                if (downloadItem.rowId == id) {

                    downloadItem.downloadedBytes = down;

                    int first = list.getFirstVisiblePosition();
                    int last = list.getLastVisiblePosition();

                    // Children are indexed from the first visible position: with first at 3 and
                    // the item at index 5, the row is child 2.
                    if (i >= first && i <= last) {
                        // Download view is visible, update it

                        View childView = list.getChildAt(i - first);

                        ViewHolder holder = (ViewHolder) childView.getTag();

                        ProgressBar progressBar = holder.progressBar;
                        progressBar.setVisibility(View.VISIBLE);
                        // The float percentage is truncated, so 42.9 shows as 42.
                        progressBar.setProgress((int) percentage);

                        showSize(DownloadsFragment.this, downloadItem, holder);
                    }

                    // Row ids are treated as unique, so the scan stops at the first match.
                    break;
                }
            }
        }
    };

    /**
     * Appends a newly started transfer unless an item with the same row id is already listed, so a
     * repeated broadcast adds no second row. The record is read fresh from the database.
     */
    public final BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra("id", -1);

            // Check if already added
            for (int i = 0; i < downloads.size(); i++) {
                DownloadItem downloadItem = downloads.get(i);
                if (downloadItem.rowId == id) {
                    return;
                }
            }

            TransferDatabase db = new TransferDatabase(DataRepository.instance);

            // The adapter was built over this same list, so adding here and then notifying is
            // enough to show the new row.
            downloads.add(db.getById(id));
            ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        }
    };


    /**
     * Replaces the matching item with its current database record at the same index, so the row
     * keeps its place. The visible row is redrawn only when the record is now Cached. For any
     * other state, the list entry is refreshed but the row keeps its old display until the adapter
     * next binds it.
     */
    public final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", -1);

            for (int i = 0; i < downloads.size(); i++) {
                DownloadItem downloadItem = downloads.get(i);
                if (downloadItem.rowId == id) {

                    TransferDatabase db = new TransferDatabase(DataRepository.instance);

                    // Remove old
                    downloads.remove(i);

                    // Add newly downloaded item to position of old item
                    DownloadItem updatedDownloadItem = db.getById(id);
                    downloads.add(i, updatedDownloadItem);

                    if (updatedDownloadItem.state != DownloadItem.State.Cached) {
                        return;
                    }

                    int first = list.getFirstVisiblePosition();
                    int last = list.getLastVisiblePosition();

                    if (i >= first && i <= last) {
                        // Download view is visible, update it

                        View childView = list.getChildAt(i - first);
                        ViewHolder holder = (ViewHolder) childView.getTag();

                        // A cached download needs no progress bar; showSize then reports the final
                        // byte counts.
                        holder.progressBar.setVisibility(View.GONE);
                        showSize(DownloadsFragment.this, updatedDownloadItem, holder);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Context menu selections are offered to each fragment in turn, and returning false when this
     * fragment is not the visible one lets the selection go on to other fragments.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The menu position indexes the list view's items, which are the entries of downloads.
        DownloadItem download = (DownloadItem) list.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.open: {
                AppUtils.openFile(getActivity(), new File(download.localPath));

                break;
            }

            case R.id.download: {
                // Starting is handed to DownloadController for the chosen item.
                DownloadController downloadController = new DownloadController(this.getActivity(), download);
                downloadController.start();
                break;
            }

            case R.id.pause: {
                // Pausing is a cancel broadcast keyed by row id; the item stays in the list.
                Intent goIntent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_CANCEL");
                goIntent.putExtra("id", download.rowId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(goIntent);
                break;
            }

            case R.id.delete: {
                // Notify service
                Intent goIntent = new Intent("BinaryDownloadService.BINARY_DOWNLOAD_CANCEL");
                goIntent.putExtra("id", download.rowId);
                // The cancel goes out before the file and record are deleted.
                // LocalBroadcastManager delivers it asynchronously, so the deletions below do not
                // wait for any receiver.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(goIntent);

                // Delete from database and file system
                download.deleteLocalFile();
                download.deleteRecord();

                // Removing by the menu position keeps the list aligned with the adapter, which is
                // notified next.
                downloads.remove(info.position);
                ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();

                break;
            }
        }

        // Any item id, including ones no case matches, is reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }

        TransferDatabase db = new TransferDatabase(DataRepository.instance);

        // Only records in Downloading state are loaded. The adapter is created here, before
        // onCreateView attaches it to the list view.
        downloads = db.queryByStatus(DownloadItem.State.Downloading);
        adapter = new DownloadAdapter(getActivity(), R.layout.files_manager_row, downloads);

        // Receivers are registered once per fragment instance and unregistered in onDestroy, so
        // they follow the lifetime of the downloads list rather than of the view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startedReceiver, new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_STARTED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishedReceiver, new IntentFilter("BinaryDownloadService.BINARY_DOWNLOAD_FINISHED"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        DownloadItem download = (DownloadItem) list.getItemAtPosition(info.position);
        menu.setHeaderTitle(download.fileName);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.file_manager_downloads_context, menu);

        MenuItem openAction = menu.findItem(R.id.open);
        // Open shows only for cached files, pause only while the transfer is Working, and download
        // for anything neither working nor cached. For example, a paused partial download shows
        // only download among these three. Menu items not touched here keep the visibility set in
        // the menu resource.
        openAction.setVisible(download.state == DownloadItem.State.Cached);

        MenuItem pauseAction = menu.findItem(R.id.pause);
        pauseAction.setVisible(download.status == DownloadItem.Status.Working);

        MenuItem downloadAction = menu.findItem(R.id.download);
        downloadAction.setVisible(download.status != DownloadItem.Status.Working && download.state != DownloadItem.State.Cached);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the local file of the item at that position. onCreateView installs a different
        // click listener on the list, so this runs only where this fragment itself is set as the
        // listener.
        DownloadItem download = downloads.get(position);
        AppUtils.openFile(getActivity(), new File(download.localPath));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_downloadfiles_list, container, false);

        list = v.findViewById(android.R.id.list);
        list.setAdapter(adapter);

        View emptyView = v.findViewById(android.R.id.empty);
        list.setEmptyView(emptyView);

        // A tap shows the same context menu as a long press, so every row action goes through
        // onContextItemSelected.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.showContextMenuForChild(view);
            }
        });

        // Enables the long-press context menu built in onCreateContextMenu.
        registerForContextMenu(list);

        return v;
    }

    /**
     * Binds DownloadItem rows and reuses recycled views through the ViewHolder stored in each
     * row's tag.
     */
    public class DownloadAdapter extends ArrayAdapter<DownloadItem> {

        public final int layoutRes;

        public DownloadAdapter(Context context, int layout, List<DownloadItem> objects) {
            super(context, layout, objects);
            this.layoutRes = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            ViewHolder holder;

            if (convertView == null) {

                // create a new row view
                holder = new ViewHolder();

                LayoutInflater inflator = LayoutInflater.from(DashfaceApplication.instance);
                view = inflator.inflate(layoutRes, null);

                // also use tag for holder pattern, to avoid multiple findViewById operations
                view.findViewById(R.id.row).setMinimumHeight(AppUtils.dpToPxRounded(this.getContext(), 50));
                view.setTag(holder);

                // cache views
                holder.titleView = view.findViewById(android.R.id.title);
                holder.summaryView = view.findViewById(android.R.id.summary);
                holder.iconView = view.findViewById(android.R.id.icon1);
                holder.progressBar = view.findViewById(R.id.progressBarDownload);


            } else {
                // view already defined, retrieve view holder
                view = convertView;
                // A recycled row already carries its holder, so no view lookups are repeated.
                holder = (ViewHolder) view.getTag();
            }

            // fill data
            final DownloadItem download = this.getItem(position);

            holder.titleView.setText(download.fileName);
            download.setPreview(holder.iconView);

            // Reused rows get the progress bar state of the item they now show.
            if (download.state == DownloadItem.State.Cached) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                // The percentage is computed in float to avoid integer division: 500 of 2000 bytes
                // gives 25. A length of zero or less shows 0 instead of dividing by it.
                holder.progressBar.setProgress(download.contentLength > 0 ? (int) (100f * download.downloadedBytes / download.contentLength) : 0);
            }
            showSize(DownloadsFragment.this, download, holder);

            return view;
        }
    }

    // Shows "<downloaded> von <total> MB" in the row's summary
    public static void showSize(DownloadsFragment fragment, DownloadItem download, ViewHolder holder) {
        // Bytes are divided by 1048576 and printed with two decimals, so 1572864 of 3145728 bytes
        // reads 1.50 and 3.00. String.format uses the default locale, so the decimal separator
        // follows the device setting.
        holder.summaryView.setText("" + String.format("%.2f", ((float) download.downloadedBytes) / 1048576f) + " von " + String.format("%.2f", ((float) download.contentLength) / 1048576f) + " MB");
    }

    @Override
    public void onDestroy() {
        // Removes all three receivers registered in onCreate before the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishedReceiver);

        super.onDestroy();
    }

    /**
     * Row view references, looked up once for each inflated row.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView summaryView;
        public ImageView iconView;
        public ProgressBar progressBar;
    }
}
