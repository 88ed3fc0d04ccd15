/*
 * Lists the views that contain the configured view and opens the chosen one through the app's
 * navigator. onCreate looks the rows up and sizes the parallel badge and badge-text lists to
 * match; onCreateView binds them to a RowAdapter that renders an icon, a title filled in from the
 * current selection's fields, and a count badge. onStart decides what tablets without a flex
 * container show: a restore search that takes the first result as selection and rebuilds the
 * adapter, an auto-opened first row on first start, or the last opened row again. Every selection
 * goes through onRowSelected, which waits for the close helper's answer and blocks further clicks
 * while navigating.
 */
package app.aggregation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import com.readystatesoftware.viewbadger.BadgeView;

import app.fragment.base.ContentFragment;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.navigation.FragmentNavigator;
import app.scripting.WebScriptingController;
import app.mobile.client.task.search.SearchTask;
import app.util.AppUtils;
import view.close.CloseAction;
import view.close.CloseViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandListFragment extends ContentFragment  {

    public DashfaceApplication app;
    public DataRepository dataSource;
    public ListView listView;
    public List<ViewDefinition> rows;
    /**
     * True until the first onStart has run; onStart uses it to auto-open the first row once.
     */
    public boolean firstStart = true;
    /**
     * Cleared when a row is opened and set again in onStart (and on tablets 400 ms after opening),
     * so repeated taps during navigation are ignored.
     */
    public boolean clickEnabled = true;
    /**
     * Position of the last opened row, -1 if none; onStart and the CANCEL path use it to check
     * that row again.
     */
    public int selectedPosition = -1;
    /**
     * One entry per row position, parallel to rows; entries start null and getView creates the
     * badges lazily.
     */
    public List<BadgeView> badges;
    /**
     * Badge text per row position, parallel to rows; onCreate fills it with empty strings, and an
     * empty text or "0" hides the badge.
     */
    public List<String> rowTexts;
    /**
     * When true, the next onStart runs a search to recover the selection before rebuilding the
     * list, then clears the flag.
     */
    public boolean pendingRestore;

    public CommandListFragment() {
        View.OnTouchListener cellListener = (View view, MotionEvent me) -> {
            int position =  (int)view.getTag();
            onRowSelected(position);
            return true; // consume event
        };
    }

    /**
     * Redraws all rows after rowTexts or selection change; needs onCreateView to have set listView
     * and its adapter.
     */
    public void refreshAdapter() {
        ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Binds each ViewDefinition to a row layout with icon1, title and icon2 views; any of these
     * missing from the layout is skipped.
     */
    public class RowAdapter extends ArrayAdapter<ViewDefinition> {

        public final int layoutId;
        public final List<ViewDefinition> items;

        public RowAdapter(Context context, int layoutResourceId, List<ViewDefinition> rows) {
            super(context, layoutResourceId, rows);
            this.layoutId = layoutResourceId;
            this.items = rows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only freshly inflated rows get the 50 dp minimum height and the activated
            // background; recycled views keep both, and the activated background is what makes
            // setItemChecked visible.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(DashfaceApplication.instance);
                v = vi.inflate(layoutId, null);
                v.findViewById(R.id.row).setMinimumHeight(AppUtils.dpToPxRounded(getContext(), 50));
                TypedValue outValue = new TypedValue();
                getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, outValue, true);
                v.setBackgroundResource(outValue.resourceId);
            }
            ViewDefinition row = items.get(position);
            if (row != null) {
                final ImageView icon = (ImageView)v.findViewById(android.R.id.icon1);
                if(icon != null) {
                    // The icon is loaded off the main thread, and the drawable is set back on the
                    // UI thread if the view still shows this row.
                    icon.setTag(row);
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        // Runs on the shared thread pool so loading does not block the UI thread;
                        // the result is posted back through the current activity, which is cast to
                        // RootViewActivity.
                        final Drawable drawable = AppUtils.loadIcon(row.iconUrl, row.id);
                        ((RootViewActivity)DashfaceApplication.instance.currentActivity).runOnUiThread(() -> {
                            if (icon.getTag() != row) {
                                return;
                            }
                            icon.setImageDrawable(drawable);
                            icon.setVisibility(View.VISIBLE);
                        });
                    });
                }
                TextView tt = (TextView) v.findViewById(android.R.id.title);
                if (tt != null) {
                    String s = row.subname;
                    // With a selected object, each template field whose label occurs in the
                    // subname is passed to row.appendField along with the selection's data fields,
                    // building the title text; e.g. subname "Orders of Customer" with a field
                    // labelled "Customer" calls appendField for that field, while a field labelled
                    // "Date" is skipped. Without a selection the plain subname is shown.
                    if (getSelection(CommandListFragment.this) != null) {
                        DataRepository ds = dataSource;
                        // Templates are loaded before the lookup by the selection's metaObjectId.
                        ds.loadTemplates();
                        MetaObject template = ds.templates.get(selection.metaObjectId);
                        Map<String, String> selectionData = selection.dataFields;
                        StringBuilder subName = new StringBuilder(row.subname);
                        for (MetaField tf : template.fields.values()) {
                            String name = tf.name;
                            if (row.subname.contains(tf.label)) {
                                row.appendField(subName, name, selectionData, tf, false);
                            }
                        }
                        s = subName.toString();
                    }
                    tt.setText(s);
                }
                ImageView notificationIcon = (ImageView) v.findViewById(android.R.id.icon2);
                if (notificationIcon != null) {
                    notificationIcon.setVisibility(View.VISIBLE);
                    String text = rowTexts.get(position);
                    BadgeView badge = badges.get(position);
                    // A freshly inflated row (a new adapter after the restore search) needs its own
                    // badge; the one kept for the position sits on the row view it replaced.
                    if (badge == null || badge.getParent() != notificationIcon.getParent()) {
                        badge = new BadgeView(app, notificationIcon);
                        badges.set(position, badge);
                    }
                    // Empty text or "0" in any case means no count, so the badge is hidden; any
                    // other text, such as "3", is set and shown.
                    if (text == "" || text.equalsIgnoreCase("0")) {
                        badge.hide();
                    }  else {
                        badge.setText(text);
                        badge.show();
                    }
                 }
            }
            v.setTag(position);
            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
         app = DashfaceApplication.instance;
         dataSource = app.getDataStore();
        // Without a config, rows, rowTexts and badges stay null and onCreateView binds no adapter.
        // With one, both parallel lists get one entry per row so getView can index them by
        // position.
        if(config != null) {
            rows = dataSource.findViewsContaining(config.id);
            rowTexts = new ArrayList<>();
            badges = new ArrayList<>(rows.size());
            for(int n=0;n<rows.size();n++) {
                rowTexts.add("");
                badges.add(null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        clickEnabled = true;
        // Restore path: a SearchTask runs with an empty parameter map; on success with at least
        // one item, the first item becomes selection and a new adapter is set so the titles pick
        // up its fields.
        if(pendingRestore) {
            // Captured before firstStart is cleared below, because the search callback runs later.
            final boolean wasFirstStart = firstStart;
            SearchTask searchTask = new SearchTask(getActivity(), new HashMap<String, String>(), config, 1);
            searchTask.listener = (items, success, statusCode) -> {
                if(success && items != null) {
                    if(items.size() > 0) {
                        selection = items.get(0);
                        listView.setAdapter(new RowAdapter(getActivity(), R.layout.text_detail_row_default, rows));
                        // Only tablets without a flex container auto-open the first row, 100 ms
                        // later, and only if this restore happened on the first start.
                        if((DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET)
                                && !((RootViewActivity)app.currentActivity).hasFlexContainer()) {
                            final Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                if(wasFirstStart) {
                                    selectFirstRow();
                                }
                            }, 100);
                        }
                    }

                }
            };
            searchTask.start();
            // Cleared as soon as the search starts, not when it returns, so a second onStart does
            // not start another search.
            pendingRestore = false;
            firstStart = false;
        } else if(firstStart) {
            if((DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET)
                    && !pendingRestore
                    && !((RootViewActivity)app.currentActivity).hasFlexContainer()) {
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> { selectFirstRow(); }, 100);
            }
            firstStart = false;
        } else {
            if((DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET)
                    && !pendingRestore
                    && !((RootViewActivity)app.currentActivity).hasFlexContainer()) {
                final Fragment detailContent = getFragmentManager().findFragmentById(R.id.fragment_detail_content);
                if(detailContent == null) {
                    if(selectedPosition > -1) {
                        final int selectedPos = selectedPosition;
                        final ListView list = listView;
                        list.postDelayed(() -> {
                            list.setItemChecked(selectedPos, true);
                            onRowSelected(selectedPos);
                        }, 250);
                    } else {
                        ((RootViewActivity) app.currentActivity).showDefaultDetail(getFragmentManager().beginTransaction());
                    }
                }
            }
        }
    }

    /**
     * Opens row 0 after 250 ms unless the list is empty or row 0 is a VIEWLIST; e.g. with rows
     * [VIEWLIST, X], row becomes 1 but selectFirst stays false, so nothing is opened.
     */
    public final void selectFirstRow() {
        boolean selectFirst = false;
        int row = 0;
        if(rows.size() < 0) {
            // no content here, don't select anything
        } else {
            int size = rows.size();
            if(size == 0) {
                selectFirst = false;
            } else if (rows.get(0).viewType == ViewDefinition.ViewType.VIEWLIST) {
                selectFirst = false;
                row = 1;
            } else {
                selectFirst = true;
            }
            if (selectFirst) {
                final int selectedRow = row;
                final ListView list = listView;
                list.postDelayed(() -> {
                    list.setItemChecked(selectedRow, true);
                    onRowSelected(selectedRow);
                }, 250);
            }
        }
    }

    @Override
    public ViewDefinition getConfig() {
        return config;
    }

    @Override
    public WebScriptingController getController() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is looked up and bound only when both config and rows exist; otherwise the
        // layout is returned with listView unset.
        View view = inflater.inflate(R.layout.command_meta_view, container, false);
        if (config != null) {
            if(rows != null) {
                listView = (ListView) view.findViewById(android.R.id.list);
                listView.setOnItemClickListener(itemClickListener);
                listView.setAdapter(new RowAdapter(getActivity(), R.layout.text_detail_row_default, rows));
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Taps take the same path as programmatic selection through onRowSelected.
     */
    public final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> onRowSelected(position);

    /**
     * Asks CloseViewHelper whether the current view may close. On CLOSE, clicks are disabled, the
     * position is checked against rows, and the navigator kept in the data store opens the row
     * with the current selection; on CANCEL the previously opened row is checked again, so the
     * list highlight matches the view still shown.
     */
    public final void onRowSelected(final int position) {
        if(!clickEnabled) {
            return;
        }
        CloseViewHelper.getInstance().requestClose(cmd1 -> {
            if(cmd1 == CloseAction.CLOSE) {
                clickEnabled = false;
                if (rows == null || rows.size() == 0 || position >= rows.size()) return;
                ViewDefinition row = rows.get(position);
                if (row == null) return;
                selectedPosition = position;
                if (getFragmentManager() != null) {
                    // Pending transactions are executed first, so the navigator works on the
                    // current fragment state.
                    getFragmentManager().executePendingTransactions();
                    ((FragmentNavigator) app.getDataStore().store).onSelectItem(row, selection, CommandListFragment.this, false);
                    if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET) {
                        final Handler handler = new Handler();
                        // Only tablets re-enable clicks here, 400 ms after opening; otherwise
                        // clickEnabled stays false until this fragment's next onStart.
                        handler.postDelayed(() -> clickEnabled = true, 400);
                    }
                }
            } else if(cmd1 == CloseAction.CANCEL) {
                if (selectedPosition >= 0) {
                    // Posted to the list's queue, so the check is applied after the current event
                    // has been handled.
                    listView.post(() -> listView.setItemChecked(selectedPosition, true));
                }
            }
        });
    }

    /**
     * Same rule as getView's badge logic: non-empty text other than "0" is set and shown, anything
     * else hides the badge; text must not be null.
     */
    public static void bindBadge(String text, BadgeView badge) {
        if (!text.equals("") && !text.equalsIgnoreCase("0")) {
            badge.setText(text);
            badge.hide();
            badge.show();
        } else {
            badge.hide();
        }
    }

    public static MetaObject2 getSelection(CommandListFragment f) {
        return f.selection;
    }

}
