/*
 * Runnable that sets the assignment icon on its image view; PushNotification.loadIcon posts it
 * when a template icon cannot be loaded.
 */
package app.push;

import android.widget.ImageView;

import de.infonova.ifas.R;

public final class AssignmentIconSetter implements Runnable
{
	private final ImageView imageView;

	@Override
	public final void run()
	{
		this.imageView.setImageResource(R.drawable.ic_assignment_24px);
	}

	public AssignmentIconSetter(ImageView imageView)
	{
		this.imageView = imageView;
	}
}
