/*
 * Lists the transfers stored with state Uploading and keeps their rows current from three local
 * broadcasts: progress, started and finished. uploadEntries is the list behind the ArrayAdapter,
 * so every receiver changes that list and then either calls notifyDataSetChanged or patches the
 * visible row directly through its FileRowHolder. The receivers are registered in onCreate and
 * unregistered in onDestroy, so they stay alive across view recreation. A tap on a row opens its
 * context menu, whose actions send a cancel broadcast, start an upload, or open or delete the
 * local file.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.download.binary.DownloadItem;
import app.download.binary.DownloadItem.State;
import app.download.binary.DownloadItem.Status;
import app.download.binary.TransferDatabase;
import app.model.DataRepository;
import app.upload.UploadManager;
import app.util.AppUtils;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class UploadFilesFragment extends Fragment implements AdapterView.OnItemClickListener {


    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById, and so
     * the receivers can reach a visible row's widgets.
     */
    public class FileRowHolder {
        public TextView titleView;
        public TextView summaryView;
        public ImageView iconView;
        public ProgressBar progressBar;
    }

    public class FileRowAdapter extends ArrayAdapter<DownloadItem> {

        public final int layoutResId;

        public FileRowAdapter(Context context, int rowLayoutResId, List<DownloadItem> items) {
            super(context, rowLayoutResId, items);

            layoutResId = rowLayoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FileRowHolder rowHolder;
            View row = convertView;

            if (row == null) {

                rowHolder = new FileRowHolder();

                LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.instance);
                row = inflater.inflate(layoutResId, null);

                // The minimum row height is 50 dp, converted to pixels for the device density.
                row.findViewById(R.id.row).setMinimumHeight(AppUtils.dpToPxRounded(getContext(), 50));

                row.setTag(rowHolder);

                rowHolder.titleView = (TextView) row.findViewById(android.R.id.title);
                rowHolder.summaryView = (TextView) row.findViewById(android.R.id.summary);
                rowHolder.iconView = (ImageView) row.findViewById(android.R.id.icon1);
                rowHolder.progressBar = (ProgressBar) row.findViewById(R.id.progressBarDownload);

            } else {

                rowHolder = (FileRowHolder) row.getTag();
            }

            DownloadItem item = getItem(position);

            rowHolder.titleView.setText(item.fileName);
            if (item.state == DownloadItem.State.Cached) {
                rowHolder.progressBar.setVisibility(View.GONE);
            } else {
                rowHolder.progressBar.setVisibility(View.VISIBLE);
                // Multiplying by 100f first keeps the math in float. For example, 50 of 200 bytes
                // gives 25, and a contentLength of 0 gives 0 instead of a division by zero.
                rowHolder.progressBar.setProgress(item.contentLength > 0 ? (int) (100f * item.downloadedBytes / item.contentLength) : 0);
            }
            item.setPreview(rowHolder.iconView);
            showSizeText(UploadFilesFragment.this, item, rowHolder);

            return row;
        }
    }


    /**
     * Receiver which just responds to progress updates.  It changes the percentage displayed in the UI for an item.
     */
    public final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The entry is matched by its rowId. An intent without an id yields -1.
            long id = intent.getLongExtra("id", -1);
            long bytesDown = intent.getLongExtra("down", 0);
            float prog = intent.getFloatExtra("percentage", 0);

            int rowToChange = -1;

            for (int i = 0; i < uploadEntries.size(); i++) {
                DownloadItem item = uploadEntries.get(i);
                if (item.rowId == id) {
                    rowToChange = i;
                    // The byte count is stored even when the row is off screen, so the adapter
                    // shows current sizes once the row scrolls into view.
                    item.downloadedBytes = bytesDown;
                    break;
                }
            }

            if (rowToChange >= 0) {

                DownloadItem item = uploadEntries.get(rowToChange);

                int firstVisible = listView.getFirstVisiblePosition();
                int lastVisible = listView.getLastVisiblePosition();

                if (rowToChange >= firstVisible && rowToChange <= lastVisible) {

                    // Child indices count from the first visible row. For example, with first
                    // visible 3 and row 5, the child is getChildAt(2).
                    FileRowHolder rowHolder = (FileRowHolder) listView.getChildAt(rowToChange - firstVisible).getTag();

                    final ProgressBar progressBar = rowHolder.progressBar;
                    progressBar.setVisibility(View.VISIBLE);
                    // The bar takes the broadcast's percentage value directly; it is not
                    // recomputed from the item's bytes.
                    progressBar.setProgress((int) prog);

                    showSizeText(UploadFilesFragment.this, item, rowHolder);
                }
            }
        }
    };

    /**
     * Adds a transfer that has just started unless its rowId is already listed, loading the full
     * record from the TransferDatabase by id.
     */
    public final BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", -1);
            int rowToChange = -1;

            for (int i = 0; i < uploadEntries.size(); i++) {
                DownloadItem item = uploadEntries.get(i);
                if (item.rowId == id) {
                    rowToChange = i;
                    break;
                }
            }

            if (rowToChange > -1) {
                return;
            }

            TransferDatabase tr = new TransferDatabase(DataRepository.instance);
            // The entry is appended to the list the adapter holds, so notifyDataSetChanged is
            // enough to show the new row.
            uploadEntries.add(tr.getById(id));

            ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Finished receiver, reload the item and update the current view.
     */
    public final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", -1);
            int rowToChange = -1;

            for (int i = 0; i < uploadEntries.size(); i++) {
                DownloadItem item = uploadEntries.get(i);
                if (item.rowId == id) {
                    rowToChange = i;
                    break;
                }
            }

            // A finished transfer that is not in the list is ignored.
            if (rowToChange <= -1) {
                return;
            }

            TransferDatabase tr = new TransferDatabase(DataRepository.instance);
            uploadEntries.remove(rowToChange);
            DownloadItem item = tr.getById(id);
            // The fresh record replaces the old one at the same index, so the row keeps its
            // position in the list.
            uploadEntries.add(rowToChange, item);

            // If the reloaded record is not Cached, the list is updated but the visible row is
            // left as it is until it is redrawn.
            if (item.state != State.Cached) {
                return;
            }

            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            if (rowToChange >= firstVisible && rowToChange <= lastVisible) {

                FileRowHolder rowHolder = (FileRowHolder) listView.getChildAt(rowToChange - firstVisible).getTag();

                rowHolder.progressBar.setVisibility(View.GONE);
                showSizeText(UploadFilesFragment.this, item, rowHolder);
            }
        }
    };


    public LinkedList<DownloadItem> uploadEntries;

    public ListAdapter listAdapter;
    public AbsListView listView;


    public UploadFilesFragment() {}

    public static void showSizeText(UploadFilesFragment ufm, DownloadItem item, FileRowHolder tag) {
        // Bytes are divided by 1048576 (1024 × 1024). For example, 5242880 bytes shows as 5.00.
        float megaBytesDone = (float) item.downloadedBytes / 1048576f;
        float megaBytesTotal = (float) item.contentLength / 1048576f;

        tag.summaryView.setText(String.format("%.2f von %.2f MB", megaBytesDone, megaBytesTotal));
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem menuItem) {
        // Returning false lets the selection go on to other fragments when this one is not the
        // visible page.
        if (!getUserVisibleHint()) {
            return false;
        }


        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        DownloadItem item = (DownloadItem) listView.getItemAtPosition(info.position);

        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.open: {
                AppUtils.openFile(getActivity(), new File(item.localPath));
                break;
            }
            case R.id.pause: {
                intent = new Intent("UploadService.BINARY_UPLOAD_CANCEL");
                intent.putExtra("id", item.rowId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                break;
            }
            case R.id.upload: {
                // Starts a fresh upload for the entry that was selected.
                UploadManager manager = new UploadManager(getActivity(), item, false);
                manager.startUpload();
                break;
            }
            case R.id.delete: {
                // Delete first cancels any running upload for the entry, then removes its local
                // file, its record and its list row.
                intent = new Intent("UploadService.BINARY_UPLOAD_CANCEL");
                intent.putExtra("id", item.rowId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                item.deleteLocalFile();
                item.deleteRecord();

                // The menu position is also the index into uploadEntries, because the adapter is
                // backed by this same list.
                uploadEntries.remove(info.position);

                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            // The delete case has no break of its own and continues into this default, which only
            // breaks.
            default:
                break;
        }

        return true;
    }

@Override
public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
				String mParam1 = getArguments().getString("param1");
				String mParam2 = getArguments().getString("param2");
		}

		// Get all the entries being uploaded.
		TransferDatabase tr = new TransferDatabase(DataRepository.instance);

		// The list and the adapter are created here, before any view exists, so a recreated view
		// reuses the same entries.
		uploadEntries = tr.queryByStatus(State.Uploading);

		listAdapter = new FileRowAdapter(getActivity(), R.layout.files_manager_row, uploadEntries);

		// Registration uses the same action strings the cancel broadcasts use for UploadService.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_CHANGED"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startedReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_STARTED"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishedReceiver, new IntentFilter("UploadService.BINARY_UPLOAD_FINISHED"));
}

@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    DownloadItem item = (DownloadItem) listView.getItemAtPosition(info.position);

    menu.setHeaderTitle(item.fileName);

    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.file_manager_uploads_context, menu);

    // Open appears only for Cached entries, pause only while the entry is Working, and upload only
    // when it is neither. Delete is never hidden, so for example a Working, non-cached entry shows
    // pause and delete.
    menu.findItem(R.id.open).setVisible(item.state == State.Cached);
    menu.findItem(R.id.pause).setVisible(item.status == Status.Working);
    menu.findItem(R.id.upload).setVisible(item.status != Status.Working && item.state != State.Cached);
}

@Override
public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Opens the local file of the entry at index i in uploadEntries.
    File localFile = new File(uploadEntries.get(i).localPath);
    AppUtils.openFile(getActivity(), localFile);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_downloadfiles_list, container, false);

		listView = (AbsListView) view.findViewById(android.R.id.list);

		// Set the adapter
		listView.setAdapter(listAdapter);
		// The empty view is shown in place of the list whenever uploadEntries is empty.
		listView.setEmptyView(view.findViewById(android.R.id.empty));

		// Show the context menu on item clicks
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A normal tap shows the same context menu as a long press. This requires
						// the registerForContextMenu call below.
						parent.showContextMenuForChild(view);
				}
		});
		registerForContextMenu(listView);

		return view;
}

@Override
public void onDestroy() {
		// Unregister the progress, finished and started receivers.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
		// All three receivers are unregistered here, matching their registration in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishedReceiver);

		super.onDestroy();
}
}
