/*
 * Binds NotificationViewFragment's swipe container field and routes clicks on the overflow button
 * to btnShowPopupMenuClick. The clicked view is passed along so the popup anchors on it.
 */
package de.bralevel.dashface.features.push;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.infonova.ifas.R;

public class NotificationViewFragment_ViewBinding implements Unbinder {
	@UiThread
	public NotificationViewFragment_ViewBinding(final NotificationViewFragment target, View view) {
		target.mSwipeLayout = Utils.findRequiredViewAsType(view, R.id.swipe_container, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
		View view2 = Utils.findRequiredView(view, R.id.moreOverflowButton, "method 'btnShowPopupMenuClick'");

		// DebouncingOnClickListener drops rapid repeated clicks, so one tap opens one popup.
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.btnShowPopupMenuClick(p0);
			}
		});
	}

	/**
	 * unbind leaves the field and the listener in place.
	 */
	@Override
	@CallSuper
	public void unbind() {
	}
}
