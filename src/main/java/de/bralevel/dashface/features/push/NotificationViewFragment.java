/*
 * Shows the stored, unexpired push notifications as a list and lets the user open one, mark all as
 * read or delete all. onCreate creates the NotificationStore and onCreateView binds the list and
 * swipe layout. onResume registers for the NOTIFICATION_RECIEVED broadcast and reloads from the
 * database, and onPause unregisters, so live updates arrive only while the fragment is resumed.
 * The notifications list is one shared instance: reloadNotifications refills it in place, each
 * adapter reads it and the item click handler indexes into it. A notification passed to the
 * constructor is opened in the detail view once, at onStart.
 */
package de.bralevel.dashface.features.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.views.MetaViewHeader;
import de.infonova.ifas.R;

import app.fragment.base.ContentFragment;
import app.model.DataRepository;
import app.model.ViewDefinition;
import app.push.NotificationStore;
import app.push.PushNotification;
import app.push.UndeliveredNotificationLoader;
import app.scripting.WebScriptingController;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class NotificationViewFragment extends ContentFragment {
    public DataRepository serviceHub;
    public NotificationStore repository;
    public boolean itemClickEnabled = true;
    /**
     * Positions in this list are the positions the adapter shows, which the item click listener
     * relies on. Only reloadNotifications changes its contents.
     */
    public List<PushNotification> notifications = new ArrayList<>();
    public ListView listView;
    /**
     * Set by the second constructor and cleared in onStart after its detail view is opened, so it
     * opens once per instance.
     */
    public PushNotification pendingNotification = null;
    public DashfaceApplication app;
    @BindView(R.id.swipe_container)
    public SwipeRefreshLayout mSwipeLayout;

    @Override
    public ViewDefinition getConfig() {
        return config;
    }

    public NotificationViewFragment() {
        super();
    }

    public NotificationViewFragment(PushNotification pendingNotification)
    {
        super();
        this.pendingNotification = pendingNotification;
    }

    public final void reloadNotifications()
    {
        NotificationStore repository = this.repository;
        // Built innermost first: SELECT <projection> FROM [dashfacePushNotificationElement] WHERE
        // ExpirationDate > CURRENT_TIMESTAMP ORDER BY RetrieveDate desc. Expired rows are hidden
        // but stay in the table, and the most recently retrieved row comes first.
        String query = String.format("%s ORDER BY RetrieveDate desc",
                String.format("%s WHERE ExpirationDate > CURRENT_TIMESTAMP",
                String.format("SELECT %s FROM [%s]", repository.getProjection(), "dashfacePushNotificationElement")));
        // Rows go into a separate list first, so the shared list is cleared only after the query
        // has finished. A null cursor leaves it empty.
        ArrayList<PushNotification> loaded = new ArrayList<>();
        Cursor cursor = repository.queryCursor(query, new String[0]);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                loaded.add(PushNotification.fromCursor(cursor));
            }
            cursor.close();
        }
        notifications.clear();
        notifications.addAll(loaded);
        // A fresh adapter over the same list replaces the old one. listView is set in
        // onCreateView, so this must not run before the view exists.
        listView.setAdapter(new NotificationListAdapter(getActivity(), R.layout.notification_list_row_item, notifications));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = DashfaceApplication.instance;
        serviceHub = app.getDataStore();
        repository = new NotificationStore(serviceHub);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_list_view, container, false);

        // Runs NotificationViewFragment_ViewBinding, which sets mSwipeLayout and hooks up the
        // overflow button. mSwipeLayout is used below, so binding has to come first.
        ButterKnife.bind(this, view);

        MetaViewHeader header = view.findViewById(R.id.header_bar);
        header.setTitle(getString(R.string.notifications));

        this.listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        // Until the first reload in onResume, this shows whatever the shared list holds, which is
        // empty on a new instance.
        listView.setAdapter(new NotificationListAdapter(getActivity(), R.layout.notification_list_row_item, notifications));

        // A pull starts UndeliveredNotificationLoader on the thread pool. Its callback only stops
        // the spinner, posting to the layout so the change happens on the UI thread, and it does
        // not reload the list.
        mSwipeLayout.setOnRefreshListener(() ->
                new UndeliveredNotificationLoader(serviceHub, (success, newMessages) -> {
                    mSwipeLayout.post(() -> mSwipeLayout.setRefreshing(false));
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        return view;
    }

    @Override
    public WebScriptingController getController() {
        return null;
    }

    @OnClick(R.id.moreOverflowButton)
    public void btnShowPopupMenuClick(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);

        popup.setOnMenuItemClickListener(this::handleMenuItem);

        popup.inflate(R.menu.notification_list_menu);
        popup.show();
    }

    /**
     * Both ids are checked independently, and the method returns true for any item, so every menu
     * click counts as handled. After either action the list is reloaded and the current activity's
     * drawer is rebuilt, even when the statement failed.
     */
    public final boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.mark_all_read) {
            // There is no WHERE clause, so every row is marked read, expired ones included.
            String query = String.format("UPDATE [%s] SET Read = 1", "dashfacePushNotificationElement");
            String[] args = new String[0];
            try {
                // The cast passes the empty array as the varargs array itself instead of as a
                // single element.
                repository.execute(query, (Object[]) args);
            } catch (Exception e) {
                // a failed update is reported to the user
                Toast.makeText(getContext(), "Could not mark notifications as read", Toast.LENGTH_LONG).show();
            }
            reloadNotifications();
            ((RootViewActivity) DashfaceApplication.instance.currentActivity).rebuildDrawer();
        }

        if(item.getItemId() == R.id.delete_all)
        {
            // Removes every row of the table, whether expired or not.
            String query = String.format("DELETE FROM [%s]", "dashfacePushNotificationElement");
            String[] args = new String[0];
            try {
                repository.execute(query, (Object[]) args);
            } catch (Exception e) {
                // a failed delete is reported to the user
                Toast.makeText(getContext(), "Could not delete notifications", Toast.LENGTH_LONG).show();
            }
            reloadNotifications();
            ((RootViewActivity) DashfaceApplication.instance.currentActivity).rebuildDrawer();
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        itemClickEnabled = true;

        // onStart runs before onResume, so the pending notification is already cleared when
        // onResume decides whether to reload.
        if(pendingNotification != null)
        {
            NotificationViewDetailFragment f = new NotificationViewDetailFragment(pendingNotification, repository);
            serviceHub.store.onReplace(this, f, false);

            pendingNotification = null;
        }
    }

    /**
     * Clicks are ignored while itemClickEnabled is false; onStart sets it back to true.
     */
    public final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        if (itemClickEnabled) {
            PushNotification notification = notifications.get(position);

            NotificationViewDetailFragment f = new NotificationViewDetailFragment(notification, repository);
            serviceHub.store.onReplace(NotificationViewFragment.this, f, false);
        }
    };

    /**
     * Triggered by the local broadcast FirebaseService sends for each loaded push.
     * LocalBroadcastManager delivers on the main thread, so the list can be updated directly.
     */
    public final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh(NotificationViewFragment.this);
            ((RootViewActivity) DashfaceApplication.instance.currentActivity).rebuildDrawer();
        }
    };

    public static void refresh(NotificationViewFragment f) {
        f.reloadNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_RECIEVED"));

        if(pendingNotification == null)
            reloadNotifications();
    }

    public class NotificationListAdapter extends ArrayAdapter<PushNotification> {

        public final int rowLayout;
        public final List<PushNotification> items;

        public NotificationListAdapter(Context context, int rowLayout, List<PushNotification> items)
        {
            super(context, rowLayout, items);

            this.rowLayout = rowLayout;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation, minimum height and background are applied only to new rows; recycled rows
            // already carry them.
            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                DashfaceApplication app = DashfaceApplication.instance;
                LayoutInflater inflater = LayoutInflater.from(app);
                rowView = inflater.inflate(rowLayout, null);

                View row = rowView.findViewById(R.id.row);
                // 50 dp is converted to rounded pixels, for example 100 px at a density of 2.0.
                row.setMinimumHeight(AppUtils.dpToPxRounded(getContext(), 50));

                // change the row color based on selected state
                TypedValue outValue = new TypedValue();
                // activatedBackgroundIndicator resolves to the theme drawable that highlights rows
                // in the activated state.
                getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, outValue, true);
                rowView.setBackgroundResource(outValue.resourceId);
            }

            final PushNotification notification = items.get(position);

            if (notification != null) {

                ImageView imageView = (ImageView) rowView.findViewById(android.R.id.icon1);
                imageView.setVisibility(View.VISIBLE);
                PushNotification.loadIcon(imageView, notification);

                TextView textView = (TextView) rowView.findViewById(android.R.id.title);
                textView.setText(notification.title);

                // Both branches set the style explicitly, because a recycled row may still carry
                // the previous row's bold or normal text.
                if(!notification.read)
                    textView.setTypeface(null, Typeface.BOLD);
                else
                    textView.setTypeface(null, Typeface.NORMAL);

                textView = (TextView) rowView.findViewById(android.R.id.summary);
                textView.setText(notification.text);

                if(!notification.read)
                    textView.setTypeface(null, Typeface.BOLD);
                else
                    textView.setTypeface(null, Typeface.NORMAL);

                View redDot = rowView.findViewById(R.id.unread_box);

                // INVISIBLE keeps the dot's space in the layout, so read and unread rows stay
                // aligned.
                if (notification.read)
                    redDot.setVisibility(View.INVISIBLE);
                else
                    redDot.setVisibility(View.VISIBLE);


            }

            rowView.setTag(Integer.valueOf(position));

            return rowView;
        }
    }
}
