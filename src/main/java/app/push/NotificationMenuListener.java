/*
 * Forwards popup menu clicks to the notification view fragment's handleMenuItem and returns true,
 * so every click is reported as handled.
 */
package app.push;

import android.view.MenuItem;
import android.widget.PopupMenu;

import de.bralevel.dashface.features.push.NotificationViewFragment;

public final class NotificationMenuListener implements PopupMenu.OnMenuItemClickListener
{
	private final NotificationViewFragment fragment;

	public NotificationMenuListener(NotificationViewFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{
		this.fragment.handleMenuItem(item);
		return true;
	}
}
