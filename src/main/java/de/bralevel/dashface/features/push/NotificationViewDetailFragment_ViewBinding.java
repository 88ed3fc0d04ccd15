/*
 * Connects a NotificationViewDetailFragment to its inflated layout. Each bound field is filled
 * with the matching view, and two views get click listeners that call fragment methods.
 */
package de.bralevel.dashface.features.push;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.bralevel.dashface.views.MetaViewHeader;
import de.infonova.ifas.R;

public class NotificationViewDetailFragment_ViewBinding implements Unbinder {
	@UiThread
	public NotificationViewDetailFragment_ViewBinding(final NotificationViewDetailFragment target, View view) {
		// findRequiredViewAsType throws an exception naming the field description when the id is
		// missing from the layout or the view has another type, so layout and fields must stay in
		// step.
		target.header = Utils.findRequiredViewAsType(view, R.id.header_bar, "field 'header'", MetaViewHeader.class);
		target.notificationIcon = Utils.findRequiredViewAsType(view, R.id.notification_icon, "field 'notificationIcon'", ImageView.class);
		target.notificationTitle = Utils.findRequiredViewAsType(view, R.id.notification_title, "field 'notificationTitle'", TextView.class);
		target.notificationText = Utils.findRequiredViewAsType(view, R.id.notification_text, "field 'notificationText'", TextView.class);
		target.retrieveDateText = Utils.findRequiredViewAsType(view, R.id.notification_retrieveDate, "field 'retrieveDateText'", TextView.class);
		// One lookup serves both the field and the click handler, which is why the description
		// names both.
		View view2 = Utils.findRequiredView(view, R.id.btn_openObject, "field 'btnOpenObject' and method 'btnOpenObjectClick'");
		target.btnOpenObject = Utils.castView(view2, R.id.btn_openObject, "field 'btnOpenObject'", Button.class);
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.btnOpenObjectClick();
			}
		});

		target._llError = Utils.findRequiredViewAsType(view, R.id.fl_error, "field '_llError'", FrameLayout.class);
		target._vErrorBorder = Utils.findRequiredView(view, R.id.view_error_border, "field '_vErrorBorder'");
		// The overflow button is bound only for its click; no field holds it.
		view2 = Utils.findRequiredView(view, R.id.moreOverflowButton, "method 'btnShowPopupMenuClick'");

		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.btnShowPopupMenuClick(p0);
			}
		});
	}

	/**
	 * Nothing is undone here: the fragment's fields keep their views and the listeners stay
	 * attached.
	 */
	@Override
	@CallSuper
	public void unbind() {
	}
}
