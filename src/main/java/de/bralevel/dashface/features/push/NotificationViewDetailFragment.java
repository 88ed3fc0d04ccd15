package de.bralevel.dashface.features.push;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.views.MetaViewHeader;
import de.infonova.ifas.R;

import app.fragment.base.ContentFragment;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.navigation.FragmentNavigator;
import app.push.NotificationStore;
import app.push.NotificationType;
import app.push.PushNotification;
import app.mobile.client.task.search.SearchTask;
import app.scripting.WebScriptingController;

import java.util.HashMap;
import java.util.List;

/**
 * Shows one push notification. Starting it marks the notification read. The user can open the
 * linked object, mark it unread again, or delete it.
 */
public class NotificationViewDetailFragment extends ContentFragment {
	@BindView(R.id.header_bar)
	public MetaViewHeader header;
	@BindView(R.id.notification_icon)
	public ImageView notificationIcon;
	@BindView(R.id.notification_title)
	public TextView notificationTitle;
	@BindView(R.id.notification_text)
	public TextView notificationText;
	@BindView(R.id.notification_retrieveDate)
	public TextView retrieveDateText;
	@BindView(R.id.btn_openObject)
	public Button btnOpenObject;
	@BindView(R.id.fl_error)
	public FrameLayout _llError;
	@BindView(R.id.view_error_border)
	public View _vErrorBorder;

	public PushNotification notification;
	public NotificationStore repository;
	public DataRepository serviceHub;

	/**
	 * serviceHub is taken from the static DataRepository.instance at construction time, not at
	 * attach time.
	 */
	public NotificationViewDetailFragment(PushNotification notification, NotificationStore repository)
	{
		super();

		this.notification = notification;
		this.repository = repository;
		this.serviceHub = DataRepository.instance;
	}

	/**
	 * Templates and views are loaded before the lookups so both maps are filled. The search
	 * filters on the template's key field equal to the notification's primaryKey.
	 */
	@OnClick(R.id.btn_openObject)
	public void btnOpenObjectClick() {
		DataRepository serviceHub = this.serviceHub;

		serviceHub.loadTemplates();
		MetaObject metaObject = serviceHub.templates.get(notification.metaObjectId);
		serviceHub.loadViews();
		ViewDefinition viewDefinition = serviceHub.views.get(notification.metaViewId);
		HashMap<String, String> filters = new HashMap<>();

		filters.put(metaObject.getKeyField().name, notification.primaryKey);

		SearchTask st = new SearchTask(this.serviceHub.context, filters, viewDefinition, 1, true);
		st.listener = (result, success, count) -> onLoadResult(viewDefinition, result, success, count);
		st.start();
	}

	/**
	 * Only the first result is opened. An unsuccessful or empty search shows the error frame and
	 * makes its border flicker.
	 */
	public void onLoadResult(ViewDefinition viewDefinition, List<MetaObject2> result, boolean success, int count)
	{
		if(success && result != null && result.size() > 0)
		{
			MetaObject2 object = result.get(0);

			((FragmentNavigator) serviceHub.store).onSelectItem(viewDefinition, object, NotificationViewDetailFragment.this, false);
		}else
		{
			_llError.setVisibility(View.VISIBLE);
			AlphaAnimation flicker = new AlphaAnimation(1.0f, 0.0f);
			flicker.setDuration(600);
			flicker.setInterpolator(new LinearInterpolator());
			// Seven repeats with REVERSE give eight 600 ms passes, 4.8 s in total, alternating
			// between fade-out and fade-in.
			flicker.setRepeatCount(7);
			flicker.setRepeatMode(Animation.REVERSE);
			_vErrorBorder.startAnimation(flicker);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.notification_detail_view, container, false);

		ButterKnife.bind(this, view);
		header.setTitle(getString(R.string.notification));

		// With a null notification the header title is still set and the other views keep their
		// layout defaults.
		if (notification != null) {
			PushNotification.loadIcon(notificationIcon, notification);
			notificationTitle.setText(notification.title);
			notificationText.setText(notification.text);
			retrieveDateText.setText(String.format("%s: %s", getString(R.string.retrieved), notification.retrieveDate.toString(getString(R.string.last_update_date_format))));
			// The open-object button only appears for OBJECT notifications.
			btnOpenObject.setVisibility(notification.type == NotificationType.OBJECT ? View.VISIBLE : View.GONE);
		}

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

		popup.inflate(R.menu.notification_detailview_menu);
		popup.show();
	}

	/**
	 * onStart runs every time the fragment becomes visible, including when returning from the
	 * linked view. Each time, the read flag is saved before the drawer is rebuilt so the drawer's
	 * unread state reflects it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		notification.read = true;

		repository.save(notification);
		((RootViewActivity) DashfaceApplication.instance.currentActivity).rebuildDrawer();
	}

	/**
	 * Always returns true, so the menu click counts as handled.
	 */
	public boolean handleMenuItem(MenuItem item) {
		if (item.getItemId() == R.id.mark_unread) {
			notification.read = false;
			repository.save(notification);
			((RootViewActivity) DashfaceApplication.instance.currentActivity).rebuildDrawer();
		}

		if (item.getItemId() == R.id.delete) {
			// The row is deleted by its Id, bound as a query parameter. A failed delete still pops
			// back to the list.
			String query = String.format("DELETE FROM [%s] WHERE [Id] = ?", "dashfacePushNotificationElement");
			String[] args = {notification.id};
			try {
				repository.execute(query, (Object[]) args);
			} catch (Exception e) {
				// a failed delete is ignored
			}
			getFragmentManager().popBackStack();
		}

		return true;
	}
}
